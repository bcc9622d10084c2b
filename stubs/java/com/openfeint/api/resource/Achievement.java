// Stand-in for OpenFeint's Achievement: keeps progress in OpenFeint.achievements; it unlocks at 100.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Achievement {
	private final String id;

	public Achievement(String id) {
		this.id = id;
	}

	/**
	 * Progress is only stored in OpenFeint.achievements, whereas the real OpenFeint sends it to
	 * its server.
	 */
	public void updateProgression(float progress, final UpdateProgressionCB cb) {
		Float old = OpenFeint.achievements.get(id);
		final boolean newUnlock = (old == null || old < 100f) && progress >= 100f;
		if (old == null || progress > old)
			OpenFeint.achievements.put(id, progress);
		OpenFeint.answer(new Runnable() {
			public void run() {
				cb.onSuccess(newUnlock);
			}
		});
	}

	public abstract static class UpdateProgressionCB {
		public abstract void onSuccess(boolean newUnlock);
	}
}
