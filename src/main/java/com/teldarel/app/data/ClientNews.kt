package com.teldarel.app.data

data class ClientNews(
    val id: String,
    val kind: String,
    val publishedAt: String,
    val title: Map<String, String>,
    val body: Map<String, String>,
) {
    /**
     * Falls back to the "en" entry when the requested language is missing or blank; yields an
     * empty string if both are absent.
     */
    fun title(language: String): String = title[language].orEmpty().ifBlank { title["en"].orEmpty() }
    /**
     * Same fallback as title: requested language, then "en", then empty.
     */
    fun body(language: String): String = body[language].orEmpty().ifBlank { body["en"].orEmpty() }
}
