/*
 * Content-type function that ignores its argument and always returns null.
 */
package kr.meltetia.app

/** itemContentType lambda. 1인자(제네릭)를 받지만 상수 null 을 반환한다. */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
