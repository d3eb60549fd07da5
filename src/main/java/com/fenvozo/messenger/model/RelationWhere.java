package com.fenvozo.messenger.model;

import java.io.Serializable;

/**
 * Where two members became friends (a game id, or messenger, fb, contact, recommend) and when, in ms.
 */
public class RelationWhere implements Serializable {
    private static final long serialVersionUID = 1L;

    private String gameId;
    private long relationTime;

    public RelationWhere(String gameId, long relationTime) {
        this.gameId = gameId;
        this.relationTime = relationTime;
    }
    public String getGameId() {
        return gameId;
    }
    public long getRelationTime() {
        return relationTime;
    }
}
