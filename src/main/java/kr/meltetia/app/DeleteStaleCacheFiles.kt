/*
 * Deletes plain files in the cache directory that are older than a day, keeping the one currently
 * selected.
 */
package kr.meltetia.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

/** 선택 중인 사진을 제외하고 24시간이 지난 임시 파일을 정리한다. */
fun deleteStaleCacheFiles(cache: File, selected: MutableState<Uri?>) {
    // 86,400,000 ms is 24 hours.
    val cutoff = System.currentTimeMillis() - 86_400_000
    cache.listFiles()?.filter { it.isFile && it.lastModified() < cutoff && Uri.fromFile(it) != selected.value }?.forEach { it.delete() }
}
