package kr.meltetia.app

// 녹음 모드: 대기 → 누르고 있는 중 → 손 떼고도 진행 중.
internal enum class RecordMode { Idle, Held, HandsFree }
