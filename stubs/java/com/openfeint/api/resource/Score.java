// Stand-in for OpenFeint's Score: submits to OpenFeint.bestScores and tells whether it is a new high.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Score {
	private final long score;

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, final SubmitToCB cb) {
		Long best = OpenFeint.bestScores.get(leaderboard.resourceId);
		final boolean newHigh = best == null || score > best;
		if (newHigh)
			OpenFeint.bestScores.put(leaderboard.resourceId, score);
		OpenFeint.answer(new Runnable() {
			public void run() {
				cb.onSuccess(newHigh);
			}
		});
	}

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
	}
}
