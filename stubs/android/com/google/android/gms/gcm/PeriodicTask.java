/*
 * Stand-in for Google Play services' GCM PeriodicTask: holds what the builder was given. Flex,
 * persistence and update-current take no effect here (the GcmNetworkManager stand-in always
 * replaces a task of the same tag), so they are not kept.
 */
package com.google.android.gms.gcm;

public class PeriodicTask {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final Builder mBuilder;

    /**
     * The task keeps its builder, not a copy, so setters called on that builder after build()
     * still change this task; the library's task copies the values when it is built.
     */
    private PeriodicTask(Builder builder) {
        mBuilder = builder;
    }

    public String getServiceName() {
        return mBuilder.mService.getName();
    }

    public String getTag() {
        return mBuilder.mTag;
    }

    public long getPeriod() {
        return mBuilder.mPeriod;
    }

    public int getRequiredNetwork() {
        return mBuilder.mNetwork;
    }

    public boolean getRequiresCharging() {
        return mBuilder.mCharging;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> mService;
        private String mTag;
        private long mPeriod;
        private int mNetwork = NETWORK_STATE_CONNECTED;
        private boolean mCharging;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            mPeriod = seconds;
            return this;
        }

        public Builder setFlex(long seconds) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiredNetwork(int networkState) {
            mNetwork = networkState;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            mCharging = requiresCharging;
            return this;
        }

        public PeriodicTask build() {
            if (mService == null || mTag == null || mPeriod <= 0) {
                throw new IllegalArgumentException("A periodic task needs a service, a tag and a period");
            }
            return new PeriodicTask(this);
        }
    }
}
