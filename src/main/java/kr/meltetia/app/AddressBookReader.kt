/*
 * Function object that reads the address book through the context's content resolver and ignores
 * its scope argument.
 */
package kr.meltetia.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class AddressBookReader(
    private val context: Context
) : suspend (CoroutineScope) -> AddressBook {

    override suspend fun invoke(scope: CoroutineScope): AddressBook =
        readAddressBook(context.contentResolver)
}
