package kr.meltetia.app

/** 주제 키와 내 답·상대 답, 그리고 두 답의 일치 여부. */
data class SharedValueTopic(
    val key: String,
    val sameAnswer: Boolean,
    val mine: String,
    val theirs: String,
)
