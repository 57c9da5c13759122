package app.common;

/** Callback of ScreenRecordAssistant.updateTexture, which does no work. */
public interface RecordCallback2 {
}
