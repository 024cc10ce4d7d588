package lottie.keyframe;

public class FrameInfo {
}
