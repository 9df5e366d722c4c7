package com.example.hamdeltv

// مدل دیتا برای هر ردیف
data class HomeRowModel(
    val id: Int,
    val title: String,
    val type: String,
    val movies: ArrayList<MovieModel> = ArrayList(),
    var isLoaded: Boolean = false
)
