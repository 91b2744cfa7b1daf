package com.obvivio.schemas;

/**
 * Schema bean: LevelViewList exchanged with the client.
 */
public class LevelViewList {
	private LevelView[] levelView;

	public LevelView[] getLevelView( ) {
		return levelView;
	}

	public void setLevelView( LevelView[] levelView ) {
		this.levelView = levelView;
	}
}
