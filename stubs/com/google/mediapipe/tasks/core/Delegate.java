// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision, not served; native face landmarker).
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU, GPU }
