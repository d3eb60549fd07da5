package com.fenvozo.messenger.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A game a member plays, with the names of the member's characters in it.
 */
public class GameInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String gameId;
    private List<String> characterNameList = new ArrayList<String>();

    public GameInfo(String gameId) {
        this.gameId = gameId;
    }
    public String getGameId() {
        return gameId;
    }
    public void addCharacterName(String characterName) {
        characterNameList.add(characterName);
    }
    public List<String> getCharacterNameList() {
        return characterNameList;
    }
}
