package com.dalvetec.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** The undo history's merging of a tool's run of actions, as symmetry uses it. */
@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {

	private final List<String> undone = new LinkedList<String>();

	private Action action(int id, final String name) {
		return new Action(id) {
			public void undo() {
				undone.add(name);
			}

			public void redo() {
			}
		};
	}

	@Test
	public void compressMergesOnlyTheGivenIdsRun() {
		Container.handler = new Handler(Looper.getMainLooper());
		ActionManager.destroy();
		// two plain strokes are not a run of the pen's actions
		ActionManager.add(action(0, "stroke a"));
		ActionManager.add(action(0, "stroke b"));
		ActionManager.compressActionsById(1);
		ActionManager.undo();
		assertEquals(Arrays.asList("stroke b"), undone);

		// the pen's run becomes one entry, undone newest first, still deleted by its id
		undone.clear();
		ActionManager.add(action(1, "knot 1"));
		ActionManager.add(action(1, "knot 2"));
		ActionManager.compressActionsById(1);
		ActionManager.undo();
		assertEquals(Arrays.asList("knot 2", "knot 1"), undone);
		ActionManager.redo();
		ActionManager.deleteActionsById(1);
		ActionManager.undo();
		ActionManager.undo();
		assertEquals(Arrays.asList("knot 2", "knot 1", "stroke a"), undone);
		assertTrue(ActionManager.undosIsEmpty());
	}
}
