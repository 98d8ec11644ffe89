package com.zalvaza.im2sms

import android.app.Application
import com.google.android.material.color.DynamicColors

/**
 * Created before any Activity, so the dynamic color setup covers every screen.
 */
class IM2SMS: Application() {
    override fun onCreate() {
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this) // 그리고 이 함수가 이 어플리케이션의 모든 Activity에 동적 색상 테마를 적용하라고 안드로이드에 지시합니다.
    }
}
