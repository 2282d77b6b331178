/*
 * An IOException with a fixed Korean message asking the user to review conflicting profile
 * changes.
 */
package kr.meltetia.app

import java.io.IOException

class ProfileConflictException : IOException("최신 정보와 이 기기의 변경이 달라요. 저장할 내용을 확인해 주세요.")
