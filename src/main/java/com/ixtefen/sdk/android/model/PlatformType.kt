/*
 * Gives each supported login platform a fixed integer id and maps ids back to names. The
 * annotation class only marks Int values that hold such ids. Callers pass the companion constants
 * as ids. The private PlatformName enum repeats the same id set, so getName, toSequence and
 * allLoginPlatforms can look names up or list them in the enum's declared order.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import java.util.AbstractMap

/**
 * Integer identifiers of the supported platforms.
 */
@Target(
    AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE
)
/**
 * Source retention keeps the annotation out of compiled classes, so it has no runtime effect.
 */
@Retention(AnnotationRetention.SOURCE)
@Suppress("unused")
annotation class PlatformType {
    companion object {
        const val UNKNOWN = 0
        const val GARENA = 1
        const val FACEBOOK = 3
        const val GUEST = 4
        const val VK = 5
        const val LINE = 6
        const val HUAWEI = 7
        const val GOOGLE = 8
        const val TWITTER = 11
        const val EMAIL = 13
        const val GOOGLE_PLAY_GAMES = 14
        const val TIKTOK = 15
        const val YOUTUBE = 16
        const val USERNAME_PASSWORD = 17
        const val TELEGRAM = -4
        const val SYSTEM = -1
        const val WHATSAPP = -3
        const val INSTAGRAM = -5
        const val TAPTAP = 31
        const val HAO_YOU_KUAI_BAO = 33
        const val HUAWEI_CN = 23
        const val MOBILE_NUMBER = 21
        const val APPLE = 10

        /**
         * Returns the name of the platform with the given id, or an empty string if none matches.
         */
        @JacocoExcludeGenerated
        fun getName(integer: Int?): String {
            // A null id matches no entry, so null, like an unlisted id such as 2, yields the empty
            // string. getName(17) gives USERNAME_PWD, which is the enum name rather than the
            // constant name.
            val name =
                PlatformName.entries.firstOrNull { integer != null && it.value == integer }
            return name?.name ?: ""
        }

        @JacocoExcludeGenerated
        @Suppress("UNUSED")
        fun toSequence(): Sequence<Map.Entry<Int, String>> {
            return PlatformName.entries.asSequence()
                .map { AbstractMap.SimpleEntry(it.value, it.name) }
        }

        /**
         * Platforms usable for login: positive ids, excluding YouTube and TikTok.
         */
        val allLoginPlatforms: Sequence<Map.Entry<Int, String>>
            get() = toSequence().filter {
                // The sequence is rebuilt on each read, and the positive test drops UNKNOWN along
                // with the negative ids SYSTEM, WHATSAPP, TELEGRAM and INSTAGRAM.
                it.key > 0 && it.key != YOUTUBE && it.key != TIKTOK
            }

        private enum class PlatformName(val value: Int) {
            UNKNOWN(0),
            GARENA(1),
            FACEBOOK(3),
            GUEST(4),
            VK(5),
            LINE(6),
            HUAWEI(7),
            GOOGLE(8),
            TWITTER(11),
            EMAIL(13),
            GOOGLE_PLAY_GAMES(14),
            TIKTOK(15),
            YOUTUBE(16),
            USERNAME_PWD(17),
            SYSTEM(-1),
            WHATSAPP(-3),
            TELEGRAM(-4),
            INSTAGRAM(-5),
            APPLE(10),
            TAPTAP(31),
            HAO_YOU_KUAI_BAO(33),
            MOBILE_NUMBER(21),
            HUAWEI_CN(23);
        }
    }
}
