// Stand-in for the Logan log library (com.dianping.android.sdk:logan, not served): where logs are kept.
package com.dianping.logan;

public class LoganConfig {
    String path;
    long maxFile = 10 * 1024 * 1024;

    public static final class Builder {
        private final LoganConfig config = new LoganConfig();

        public Builder setPath(String path) {
            config.path = path;
            return this;
        }

        public Builder setMaxFile(long maxFile) {
            config.maxFile = maxFile;
            return this;
        }

        public LoganConfig build() {
            return config;
        }
    }
}
