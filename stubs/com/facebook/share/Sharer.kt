/* Stand-in for the Facebook SDK's share result (a social service, not rebuilt): the id of the post a share made. */
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
