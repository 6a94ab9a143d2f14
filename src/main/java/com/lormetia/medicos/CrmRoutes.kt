/*
 * Holds routing and validation helpers: choose the path after login, pick the session cookie and
 * sign-out form for a home path, and normalise server origins and app links, returning null when
 * input is rejected.
 */
package com.lormetia.medicos

import java.net.URI

fun loginDestination(
    redirect: String?,
    mustChangePassword: Boolean = false,
    role: String? = null,
    leadScope: String? = null
): String =
    when {
        // Platform admins go to /platform even when a password change is pending, and a pending
        // change outranks any redirect.
        role == "PLATFORM_ADMIN" -> "/platform"; mustChangePassword -> "/change-password"
        // Only these four paths are honoured as redirects, and null fails the set test, so the !!
        // cannot throw.
        redirect in setOf("/dashboard", "/telecaller", "/change-password", "/platform") -> redirect!!
        role == "SALES" || leadScope == "OWN" -> "/telecaller"; else -> "/dashboard"
    }

fun sessionCookieName(homePath: String): String = if (homePath == "/platform") "talko_operator" else "lormetia_session"

fun isSignOutForm(method: String, path: String, homePath: String): Boolean =
    method == "POST" && path == if (homePath == "/platform") "/control/logout" else "/logout"

fun cleanCrmOrigin(raw: String, debug: Boolean): String?
{
    return try
    {
        val uri = URI(raw.trim().trimEnd('/'))
        if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null || !uri.path.isNullOrBlank() && uri.path != "/" || uri.port !in -1..65535 || uri.port == 0) null
        else when
        {
            uri.scheme.equals("https", true) -> "https://${uri.authority}"
            // Plain HTTP is only accepted for the local development server in debug builds.
            debug && uri.scheme.equals("http", true) && uri.host == "127.0.0.1" && uri.port == 3001 -> "http://127.0.0.1:3001"
            else -> null
        }
    }
    catch (e: Exception)
    {
        null
    }
}

fun nativeAppDestination(raw: String): String?
{
    return try
    {
        val uri = URI(raw)
        if (!uri.isOpaque && uri.scheme == "talkocrm" && uri.host == "app" && uri.rawAuthority == "app" && uri.userInfo == null && uri.port == -1 && uri.rawQuery == null && uri.rawFragment == null) when (uri.rawPath)
        {
            "/calls" -> "calls"; "/settings" -> "settings"; else -> null
        } else null
    }
    catch (e: Exception)
    {
        null
    }
}
