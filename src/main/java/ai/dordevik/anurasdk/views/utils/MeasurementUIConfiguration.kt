/*
 * Holds the look of the measurement screen: outline shape, colours, drawable resource ids for the
 * lighting-quality stars and heart icon, and flags for the overlay, histograms and heart rate.
 * Constructor defaults give an oval outline on a white overlay. The companion object keeps
 * geometry ratios that every instance shares, plus a ready-made preset.
 */
package ai.dordevik.anurasdk.views.utils

import ai.dordevik.anurasdk.R

/**
 * Every property is an open var, so a subclass can override it and any holder can change it after
 * construction.
 */
open class MeasurementUIConfiguration(
    open var measurementOutlineStyle: MeasurementOutlineStyle = MeasurementOutlineStyle.OVAL,
    open var showHistograms: Boolean = false,
    open var overlayBackgroundColor: Int = AnuraMeasurementUIColors.White.color,
    open var measurementOutlineActiveColor: Int = AnuraMeasurementUIColors.DarkGreen.color,
    open var measurementOutlineInactiveColor: Int = AnuraMeasurementUIColors.DarkBlue.color,
    open var histogramActiveColor: Int = AnuraMeasurementUIColors.Red.color,
    open var histogramInactiveColor: Int = AnuraMeasurementUIColors.LightGray.color,
    open var statusMessagesTextColor: Int = AnuraMeasurementUIColors.DarkBlue.color,
    open var timerTextColor: Int = AnuraMeasurementUIColors.Black.color,
    open var showOverlay: Boolean = true,
    open var lightingQualityStarsFilledImage: Int = R.drawable.ic_star_green_24dp,
    open var lightingQualityStarsEmptyImage: Int = R.drawable.ic_star_border_black_24dp,
    open var heartRateImage: Int = R.drawable.ic_heart_nura,
    open var showHeartRateDuringMeasurement: Boolean = true
) {

    enum class MeasurementOutlineStyle { CIRCLE, OVAL }

    /**
     * These values are static and mutable, so a change here reaches all configurations at once
     * rather than a single instance. Each shape setting comes as a portrait and landscape pair.
     */
    companion object {
        @JvmStatic
        var measurementOutlineRadiusPortraitRatio: Float = 0.45f
        @JvmStatic
        var measurementOutlineRadiusLandscapeRatio: Float = 0.28f
        @JvmStatic
        var measurementOvalOutlineHeightPortraitRatio: Float = 0.6f
        @JvmStatic
        var measurementOvalOutlineHeightLandscapeRatio: Float = 0.7f

        @JvmStatic
        var measurementCircleScaleFactor: Float = 1.0f
        @JvmStatic
        var measurementOvalScaleFactor: Float = 0.85f
        @JvmStatic
        var measurementOutlineTopMarginPortraitRatio: Float = 0.18f
        @JvmStatic
        var measurementOutlineTopMarginLandscapeRatio: Float = 0.16f

        /**
         * This one shared instance has mutable properties, so editing it changes the preset for
         * every caller. Compared with the constructor defaults, it switches to a circle outline,
         * turns histograms on and uses a dark transparent overlay. The inactive outline, inactive
         * histogram, status text and timer become white, while the active outline stays dark
         * green.
         */
        @JvmField
        val anuraDefaultLegacyUIConfiguration = MeasurementUIConfiguration(
            measurementOutlineStyle = MeasurementOutlineStyle.CIRCLE,
            showHistograms = true,
            overlayBackgroundColor = AnuraMeasurementUIColors.DarkTransparentBlack.color,
            measurementOutlineInactiveColor = AnuraMeasurementUIColors.White.color,
            histogramActiveColor = AnuraMeasurementUIColors.Red.color,
            histogramInactiveColor = AnuraMeasurementUIColors.White.color,
            statusMessagesTextColor = AnuraMeasurementUIColors.White.color,
            timerTextColor = AnuraMeasurementUIColors.White.color
        )
    }
}
