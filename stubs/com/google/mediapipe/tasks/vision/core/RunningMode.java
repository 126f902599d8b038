// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision, not served; native face landmarker).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
