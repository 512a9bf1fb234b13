package unnamed;

import java.io.DataInputStream;

/**
 * One story stage: its scenes shown one after another in a TypewriterBox. Story.lang holds the
 * scene texts of stages 0 to 23 in order (stage 4 has four scenes, every other stage one), then
 * the two choice labels of stage 22.
 */
public final class Cutscene {
    /** Music of each stage, an index into MusicPlayer's tracks; -1 plays none. */
    private static final byte[] tracks = {19, 19, 18, 20, 21, 19, 18, 20, 21, 18, 20, 21, 22, 20, 22, 21, 22, 18, 20, 22, 22, 20, 19, 16};
    private int stage;
    private String[] texts = new String[29];
    private String[] choiceLabels;
    private TypewriterBox box;
    private int delta;
    private int choice;
    public int sceneIndex;
    public int musicTrack;
    public boolean finished;

    public Cutscene(int stage) {
        this.stage = stage;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data/lang/gb/Story.lang"));
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            for (int i = 0; i < texts.length; i++) {
                texts[i] = "<ERROR|LANG>";
            }
        }
        musicTrack = tracks[stage];
        if (stage == 22) {
            choiceLabels = new String[] {texts[27], "", texts[28]};
        }
        showScene();
    }

    private int sceneCount() {
        return stage == 4 ? 4 : 1;
    }

    private void showScene() {
        if (box != null) {
            box.release();
        }
        // Stages after 4 start three records later, behind its extra scenes.
        box = new TypewriterBox(AppContext.screenHeight / 4, GameHud.tileSize / 2, null, texts[(stage > 4 ? stage + 3 : stage) + sceneIndex]);
    }

    /**
     * Turns the page, or moves to the next scene after the last page; after the last scene the
     * stage is finished and the choice (stage 22) is 1.
     */
    public final void advance() {
        if (finished) {
            return;
        }
        if (!box.finished) {
            box.nextPage();
        } else if (sceneIndex + 1 < sceneCount()) {
            sceneIndex++;
            showScene();
        } else {
            choice = 1;
            finished = true;
        }
    }

    /**
     * Ends the stage at once; the choice stays 0.
     */
    public final void skip() {
        finished = true;
    }

    /**
     * True when the next advance changes the scene.
     */
    public final boolean needsFade() {
        return box.finished && sceneIndex + 1 < sceneCount();
    }

    public final int getChoice() {
        return choice;
    }

    public final void update(int delta) {
        this.delta = delta;
    }

    public final void drawBackground() {
        GameHud.drawBackgroundTiles(AppContext.graphics, AppContext.screenWidth, AppContext.screenHeight);
    }

    public final void draw() {
        box.paint(AppContext.graphics, delta);
        if (choiceLabels != null) {
            GameHud.drawTabButtons(choiceLabels, false, false, false);
        }
    }

    public final void dispose() {
        if (box != null) {
            box.release();
        }
        box = null;
        texts = null;
        choiceLabels = null;
    }
}
