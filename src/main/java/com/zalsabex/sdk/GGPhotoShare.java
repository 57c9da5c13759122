package com.zalsabex.sdk;

/**
 * A photo to share to a platform app: the image file, the media tag, the scene it goes to, the
 * message action and the game's id.
 */
public class GGPhotoShare {
    private final String file;
    private final String mediaTag;
    private final int scene;
    private final String messageAction;
    private final int gameId;

    public GGPhotoShare(String file, String mediaTag, int scene, String messageAction, int gameId) {
        this.file = file;
        this.mediaTag = mediaTag;
        this.scene = scene;
        this.messageAction = messageAction;
        this.gameId = gameId;
    }

    public String getFile() {
        return file;
    }

    public String getMediaTag() {
        return mediaTag;
    }

    public int getScene() {
        return scene;
    }

    public String getMessageAction() {
        return messageAction;
    }

    public int getGameId() {
        return gameId;
    }
}
