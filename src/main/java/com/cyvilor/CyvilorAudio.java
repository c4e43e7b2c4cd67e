package com.cyvilor;

/**
 * The engine's audio side. Sound itself is played by the engine through FMOD's audio device
 * (CyvilorSystem.fmodDevice); this class holds no Java state of its own.
 */
public class CyvilorAudio {
}
