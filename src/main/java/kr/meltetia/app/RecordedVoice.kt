package kr.meltetia.app

import java.util.UUID

// 녹음 완료본.
data class RecordedVoice(
    val bytes: ByteArray,
    val info: ChatVoiceInfo,
    val capped: Boolean,
    // 클라이언트가 생성한 식별자(기본값은 임의 UUID).
    val clientId: String = UUID.randomUUID().toString(),
)
