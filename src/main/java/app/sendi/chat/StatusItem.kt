package app.sendi.chat

import java.util.Date

// مدل یک استاتوس
data class StatusItem(
    val id: String,
    val uid: String = "",
    val type: String = "text",       // نوع استاتوس
    val imgB64: String? = null,      // تصویر به صورت base64
    val thumbB64: String? = null,    // بندانگشتی به صورت base64
    val text: String = "",           // متن استاتوس
    val bgColor: Long? = null,       // رنگ زمینهٔ استاتوس
    val caption: String = "",
    val createdAt: Date? = null,
    val audience: List<String>? = null,
    val expireAt: Date? = null,
    val ackedBy: List<String> = emptyList(),
    val retractedAt: Date? = null    // زمان پس‌گرفتن استاتوس؛ null یعنی پس گرفته نشده
)
