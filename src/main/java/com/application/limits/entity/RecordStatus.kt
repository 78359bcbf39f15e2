package com.application.limits.entity

enum class RecordStatus {
    Running, Ended
}
