package com.application.limits.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun showInfoLong(text: String, context: Context) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
