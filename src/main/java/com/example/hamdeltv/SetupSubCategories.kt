/*
 * Fetches a root category's subcategories; failures give an empty list.
 */
package com.example.hamdeltv

suspend fun setupSubCategories(api: ApiService, rootCatId: Int): List<CategoryModel> {
    return try {
        api.getSubCategories(rootCatId)
    } catch (_: Exception) {
        emptyList()
    }
}
