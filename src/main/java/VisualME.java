/*
 * Builds a settings form for a line-pattern visualizer, then on Ok copies the form's values into a
 * Visualizer canvas and switches the display to it. The constructor creates the form, its fields
 * and the Visualizer once. startApp shows the form. commandAction reads the fields, calls the
 * Visualizer setters and start, and makes the canvas current. The static instance and the public
 * display let the canvas reach back here to vibrate, return to the form through showMenu, or exit
 * through destroyApp.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class VisualME extends MIDlet implements CommandListener {

    public Display display;

    /**
     * Set by the constructor to the most recently built MIDlet, so the canvas can call showMenu
     * and destroyApp and use display without holding its own reference.
     */
    public static VisualME instance;

    /**
     * Created once in the constructor and reused: each Ok press reconfigures and restarts this
     * same canvas.
     */
    private Visualizer visualizer;

    /** The last values parsed by commandAction, also read by VisualCanvas. */
    public int branches;
    public int links;
    public int blur;
    public int aspect;
    public int filterMode;
    public boolean lightsOn;
    public boolean randomStyle;

    private Form form;
    private TextField branchesField;
    private TextField linksField;
    private TextField blurField;
    private TextField aspectField;
    private TextField speedField;
    private ChoiceGroup optionsGroup;
    private ChoiceGroup filtersGroup;
    private ChoiceGroup figuresGroup;

    private Command okCommand;

    public VisualME() {
        instance = this;
        display = Display.getDisplay(this);

        okCommand = new Command("Ok", Command.OK, 0);

        // The numeric size limits cap the inputs: branches and links at three digits, blur at two
        // (0 to 99), and aspect and speed at one (0 to 9).
        branchesField = new TextField("Кол-во веток", "15", 3, TextField.NUMERIC);
        linksField = new TextField("Кол-во звеньев (гибкость)", "20", 3, TextField.NUMERIC);
        blurField = new TextField("Размытие", "60", 2, TextField.NUMERIC);
        aspectField = new TextField("Пропорции экрана", "4", 1, TextField.NUMERIC);
        speedField = new TextField("Скорость", "1", 1, TextField.NUMERIC);

        // commandAction reads indexes 0 to 4 as lights, random style, random filter, random figure
        // and vibration, and every one starts unchecked.
        optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        optionsGroup.append("Подсветка", null);
        optionsGroup.append("Автосмена визуализации", null);
        optionsGroup.append("Автосмена эффектов", null);
        optionsGroup.append("Автосмена фигур", null);
        optionsGroup.append("Вибрация", null);
        optionsGroup.setSelectedIndex(0, false);
        optionsGroup.setSelectedIndex(1, false);
        optionsGroup.setSelectedIndex(2, false);
        optionsGroup.setSelectedIndex(3, false);
        optionsGroup.setSelectedIndex(4, false);

        // The selected index is passed straight through as the filter mode, so the order of these
        // eight entries defines modes 0 to 7; index 0 makes the canvas skip filtering.
        filtersGroup = new ChoiceGroup("Фильтры", ChoiceGroup.POPUP);
        filtersGroup.append("Нет", null);
        filtersGroup.append("Обесцветить", null);
        filtersGroup.append("Негатив", null);
        filtersGroup.append("C\u0435\u043f\u0438\u044f", null);
        filtersGroup.append("Черно-белый", null);
        filtersGroup.append("Глюки", null);
        filtersGroup.append("Передержка", null);
        filtersGroup.append("Размытие", null);

        // Index order is the figure mode used in Visualizer.paint: 0 lines, 1 filled arcs, 2
        // filled rectangles, 3 the clock text.
        figuresGroup = new ChoiceGroup("Фигуры", ChoiceGroup.POPUP);
        figuresGroup.append("Линии", null);
        figuresGroup.append("Эллипсы", null);
        figuresGroup.append("Квадраты", null);
        figuresGroup.append("Время", null);

        form = new Form("VisualME 2.1");
        form.append(branchesField);
        form.append(linksField);
        form.append(blurField);
        form.append(aspectField);
        form.append(speedField);
        form.append(optionsGroup);
        form.append(filtersGroup);
        form.append(figuresGroup);
        form.addCommand(okCommand);
        form.setCommandListener(this);

        // Built last. Its constructor measures the full-screen canvas size here, so the trail
        // buffer and off-screen image are sized once and not at each start.
        visualizer = new Visualizer();
    }

    public void startApp() {
        // Called on first launch and again on each resume, so the form is shown whenever the app
        // comes back.
        display.setCurrent(form);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Acts only on the Ok command of the form; other commands or displayables are ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == form && command == okCommand) {
            lightsOn = optionsGroup.isSelected(0);
            randomStyle = optionsGroup.isSelected(1);
            boolean randomFilter = optionsGroup.isSelected(2);
            boolean randomFigure = optionsGroup.isSelected(3);
            boolean vibration = optionsGroup.isSelected(4);

            filterMode = filtersGroup.getSelectedIndex();
            int figureMode = figuresGroup.getSelectedIndex();

            // Each field must hold a parsable integer. An empty field makes parseInt throw before
            // any setter below runs, leaving the canvas settings as they were.
            branches = Integer.parseInt(branchesField.getString());
            links = Integer.parseInt(linksField.getString());
            blur = Integer.parseInt(blurField.getString());
            aspect = Integer.parseInt(aspectField.getString());
            int speed = Integer.parseInt(speedField.getString());

            // Setter order matters for start. setPointCount reallocates the phase array, and
            // setScale supplies the scale that start combines with pointCount to compute the step
            // radius. setTrailAlpha refills the trail buffer with the new alpha.
            visualizer.setLightsOn(lightsOn);
            visualizer.setFilterMode(filterMode);
            visualizer.setRandomFilter(randomFilter);
            visualizer.setPointCount(links);
            visualizer.setSegments(branches);
            visualizer.setScale(aspect);
            visualizer.setRandomFigure(randomFigure);
            visualizer.setFigureMode(figureMode);
            visualizer.setSpeed(speed);
            visualizer.setTrailAlpha(blur);
            visualizer.setVibration(vibration);
            visualizer.setRandomStyle(randomStyle);

            // start spawns the drawing thread only on the first call; later calls recompute the
            // radius and set running again, resuming the loop that key 0 paused.
            visualizer.start();
            display.setCurrent(visualizer);
        }
    }

    /**
     * Called from the canvas on key 0 after it has cleared running, so the drawing loop idles
     * while the form is shown.
     */
    public final void showMenu() {
        display.setCurrent(form);
    }
}
