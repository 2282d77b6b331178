package kr.meltetia.app
