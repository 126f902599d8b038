// Stand-in for the Anura SDK's face point table (vendor SDK, not served): MPEG-4 face points by the MediaPipe
// face-mesh landmarks whose mean gives them, and the landmarks drawn on screen.
package ai.dordevik.anurasdk.face

object MediaPipeFacePoints {
    @JvmField
    val MPEG4_POINT_TO_MEDIA_PIPE_POINT_MAP: Map<String, Array<Int>> = mapOf(
        "2.1" to arrayOf(152),
        "3.5" to arrayOf(468),
        "3.6" to arrayOf(473),
        "9.3" to arrayOf(1),
        "11.1" to arrayOf(10)
    )

    @JvmField
    val facialLandmarksToBeDrawn: List<String> = listOf("33", "263", "61", "291")
}
