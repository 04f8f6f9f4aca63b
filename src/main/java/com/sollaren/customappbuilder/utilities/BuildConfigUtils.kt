/*
 * Classifies the running build by comparing the generated BuildConfig.FLAVOR string against fixed
 * flavor names, exposing each check as a static method so Java callers can use it as well.
 */
package com.sollaren.customappbuilder.utilities

import com.sollaren.customappbuilder.BuildConfig

/**
 * A class used to identify the current build "flavor" of the application.
 */
class BuildConfigUtils {
    companion object {

        @JvmStatic
        fun isAttBased(): Boolean =
            BuildConfig.FLAVOR == "attBase" ||
                    BuildConfig.FLAVOR == "attFedrampgovt" ||
                    BuildConfig.FLAVOR == "attFedrampcomm"

        @JvmStatic
        fun isEncoreBased(): Boolean =
            BuildConfig.FLAVOR == "encoreBase" ||
                    BuildConfig.FLAVOR == "encoreSeccomm"

        /**
         * The groups overlap: "attFedrampgovt" passes both isAttBased and isGov, while
         * "attFederal" passes isGov and isSecure but not isAttBased.
         */
        @JvmStatic
        fun isGov(): Boolean =
            BuildConfig.FLAVOR == "attFedrampgovt" ||
                    BuildConfig.FLAVOR == "attFederal"

        @JvmStatic
        fun isRepublic(): Boolean =
            BuildConfig.FLAVOR == "attRepublic"

        @JvmStatic
        fun isSecure(): Boolean =
            BuildConfig.FLAVOR == "encoreSeccomm" ||
                    BuildConfig.FLAVOR == "attFederal"

        @JvmStatic
        fun isCabInternal(): Boolean =
            BuildConfig.FLAVOR == "internalBase"
    }
}
