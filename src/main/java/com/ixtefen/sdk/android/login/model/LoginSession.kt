/* A login session: its status moves CREATED -> OPENING -> TOKEN_AVAILABLE, or ends closed. */
package com.ixtefen.sdk.android.login.model

enum class LoginSessionStatus { CREATED, OPENING, TOKEN_AVAILABLE, CLOSED, CLOSED_WITH_ERROR }

class LoginSession(val token: AuthToken?)
