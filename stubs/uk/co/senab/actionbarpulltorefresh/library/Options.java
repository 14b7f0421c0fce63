// Stand-in for ActionBar-PullToRefresh's Options: the header layout and transformer, and whether a
// pull refreshes only when released.
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {
    final int headerLayout;
    final DefaultHeaderTransformer headerTransformer;
    final boolean refreshOnUp;

    private Options(Builder builder) {
        headerLayout = builder.headerLayout;
        headerTransformer = builder.headerTransformer != null ? builder.headerTransformer : new DefaultHeaderTransformer();
        refreshOnUp = builder.refreshOnUp;
    }

    public static final class Builder {
        private int headerLayout;
        private DefaultHeaderTransformer headerTransformer;
        private boolean refreshOnUp;

        public Builder headerLayout(int layoutId) {
            headerLayout = layoutId;
            return this;
        }

        public Builder headerTransformer(DefaultHeaderTransformer transformer) {
            headerTransformer = transformer;
            return this;
        }

        public Builder refreshOnUp(boolean refreshOnUp) {
            this.refreshOnUp = refreshOnUp;
            return this;
        }

        public Options build() {
            return new Options(this);
        }
    }
}
