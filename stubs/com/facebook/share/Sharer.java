// Stand-in for the Facebook SDK's com.facebook.share.Sharer (its Result type).
package com.facebook.share;

public interface Sharer {

    final class Result {
        /**
         * There is no getPostId here, unlike the SDK's Result.
         */
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
