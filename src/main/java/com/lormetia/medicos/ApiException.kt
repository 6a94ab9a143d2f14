/*
 * Exception carrying a numeric status alongside its message text.
 */
package com.lormetia.medicos

class ApiException(val status: Int, message: String) : Exception(message)
