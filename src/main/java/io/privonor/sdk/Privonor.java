/*
 * The SDK's entry object: its version, the SDK-wide cut-off switch, and the Options a host hands
 * to init (attribution params, external user id, profile, extensions, environment, the process
 * that may run init, and the wrapper the SDK is used from).
 */
package io.privonor.sdk;

public final class Privonor {

    public static final int VERSION = 11;
    public static final String VERSION_NAME = "1.1.0";
    /** Sent with init and campaign requests as suppress_cut_off. */
    public static volatile boolean suppressCutOff;

    public static int getVersion() {
        return VERSION;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static boolean isSuppressCutOff() {
        return suppressCutOff;
    }

    /** Backend environment of the host; stored by name under "s". */
    public enum Environment { PRODUCTION, STAGING }

    public static class Options {
        /** Wrapper the SDK is used from (e.g. "Unity"); null means plain Java. */
        public String sdkSource;
        private PrivonorParams params;
        private String processName;
        private String externalUserId;
        private PrivonorUserProfile userProfile;
        private PrivonorExtensions extensions;
        private Environment environment;

        public PrivonorParams getParams() {
            return params;
        }

        public Options setParams(PrivonorParams params) {
            this.params = params;
            return this;
        }

        public String getProcessName() {
            return processName;
        }

        public Options setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public String getExternalUserId() {
            return externalUserId;
        }

        public Options setExternalUserId(String externalUserId) {
            this.externalUserId = externalUserId;
            return this;
        }

        public PrivonorUserProfile getUserProfile() {
            return userProfile;
        }

        public Options setUserProfile(PrivonorUserProfile userProfile) {
            this.userProfile = userProfile;
            return this;
        }

        public PrivonorExtensions getExtensions() {
            return extensions;
        }

        public Options setExtensions(PrivonorExtensions extensions) {
            this.extensions = extensions;
            return this;
        }

        public Environment getEnvironment() {
            return environment;
        }

        public Options setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }
    }
}
