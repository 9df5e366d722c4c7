/*
 * Groups the name, username, email and password strings of a registration.
 */
package com.example.hamdeltv

data class RegisterRequest(
    val first_name: String,
    val last_name: String,
    val username: String,
    val email: String,
    val password: String
)
