/* A login session: its status moves CREATED -> OPENING -> TOKEN_AVAILABLE, or ends closed with an error. */
package com.ixtefen.sdk.android.login.model

enum class LoginSessionStatus { CREATED, OPENING, TOKEN_AVAILABLE, CLOSED_WITH_ERROR }

class LoginSession(val token: AuthToken?)
