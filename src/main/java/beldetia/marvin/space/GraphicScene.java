package beldetia.marvin.space;

import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.util.GLText;
import beldetia.marvin.space.util.ImageUtils;

import com.sun.opengl.util.TileRenderer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;
import javax.swing.JPanel;

/**
 *  This class is a contaner of one or multiple GraphicCell. This class
 *  described the layout and behaviour of a molecular render area that
 *  can contains molecule components (GraphicComponent).
 *
 */
public class GraphicScene extends JPanel implements GLEventListener
{
    private MSpaceEventHandler eventHandler;
    private JMSpaceProgressBar progressBar=null;
    // cell container
    private int rowCount = 1;
    private int columnCount = 1;
    /**
     * -1 means no cell is active; most active-cell operations then return without doing anything.
     */
    private int activeCell = -1;
    private GraphicCell[] cells;
    private int cellCount = rowCount*columnCount;
    /**
     * cellCount means all cells, and any value from 0 up is the single cell to redraw.
     */
    private int needsRefresh=-1;    // -1 means false
    /**
     * Initialized for a single cell. The constructors set it to cellCount, so the first frame
     * resets every cell.
     */
    private int needsReset  =cellCount;
    private boolean initialized=false;
    private boolean antialias=false;
    private boolean synchronousMode=false;
    private int  verboseLevel=VERBOSE_LEVEL_NONE;
    private int motionmode = MODE_STANDING;
    private int width = 0;
    private int height = 0;
    private Color backgroundColor= new Color(0, 0, 0);
    private boolean backgroundColorChanged = false;
    /**
     * Used directly as the alpha of the clear color: 0 gives a transparent background, 1 an opaque
     * one. isTransparentBackgroundEnabled tests for 0.
     */
    private int    transparentBackground = 0;
    private boolean smoothBackground=false;
    // OpenGL objects
    private GL gl;
    private GLU glu;
    private GLAutoDrawable glAutoDrawable;
    private GLCanvas    canvas;
    private GLCapabilities capabilities = new GLCapabilities();
    private GLText gltext=null;
    // global draw properties
    private Properties globalDrawProperties = new Properties();
    // last applied rotation angles
    private double rx,ry,rz;
    /**
     * Static, so it holds the info of whichever scene was initialized last, shared by all
     * instances.
     */
    public static String GLInfo="";

    public static final int MODE_STANDING = 1;
    public static final int MODE_MOVING   = 2;

    public static final int VERBOSE_LEVEL_NONE    =0;
    public static final int VERBOSE_LEVEL_BASIC   =1;
    public static final int VERBOSE_LEVEL_DEVEL   =2;

    public static final int SCENE_RANGE =1;
    public static final int CELL_RANGE  =2;
    public static final int COMPONENT_RANGE=3;


    static
    {
        // Set in a static initializer so the properties are in place before any instance creates
        // its GLCanvas. noddraw turns off DirectDraw use in Java2D, and noerasebackground stops
        // AWT from clearing the canvas before GL draws over it.
        System.setProperty("sun.java2d.noddraw","true");
        System.setProperty("jogl.GLContext.noopt","true");
        System.setProperty("sun.awt.noerasebackground","true");
    }


    public static void printProperties()
    {
        System.out.println("sun.java2d.noddraw: "         +System.getProperty("sun.java2d.noddraw"));
        System.out.println("jogl.GLContext.noopt: "       +System.getProperty("jogl.GLContext.noopt"));
        System.out.println("sun.awt.noerasebackground: "  +System.getProperty("sun.awt.noerasebackground"));
    }



    /**
     *   Creates a graphic scene with only one cell.
     */
    public GraphicScene() throws Exception
    {
        this(1,1);
    }


    /**
     *   Creates a MolecularSpace GraphicScene with rowCount rows and columnCount columns of GraphicCells.
     */
   public GraphicScene(int rowCount,int columnCount) throws Exception
    {
        this.rowCount=rowCount;
        this.columnCount=columnCount;

        cellCount = rowCount*columnCount;
        // Capabilities must be set before the canvas is created from them. An alpha channel is
        // requested so a transparent clear color has somewhere to be stored.
        capabilities.setHardwareAccelerated(true);
    	capabilities.setDoubleBuffered(true);
    	capabilities.setAlphaBits(8);
        canvas = new GLCanvas(capabilities);
        canvas.addGLEventListener(this);

        setLayout(new BorderLayout());
        add(canvas);

        // The event handler queues events, which display processes at the start of each frame.
        eventHandler=new MSpaceEventHandler(this);
        canvas.addMouseListener(eventHandler);
        canvas.addMouseMotionListener(eventHandler);
        canvas.addMouseWheelListener(eventHandler);
        canvas.addKeyListener(eventHandler);

        initDrawProperties();
        // Cells are created after initDrawProperties, so they copy the default properties.
        initCells();
        setActiveCell(0);
        // Both flags start at all cells, so the first frame resets and draws every cell.
        this.needsRefresh=cellCount;
        this.needsReset  =cellCount;
    }

    public void setProgressBar(JMSpaceProgressBar progressBar){
        this.progressBar=progressBar;
    }

    /**
     *  Is in verbose mode or not.
     */
    public boolean isVerbose()
    {
        return verboseLevel!=VERBOSE_LEVEL_NONE;
    }

    /**
     *  Gets the verbose level.
     */
    public int getVerboseLevel()
    {
        return verboseLevel;
    }

    /**
     *  Sets the verbose mode.
     */
    public void setVerbose(boolean verbose)
    {
        this.verboseLevel= verbose?VERBOSE_LEVEL_BASIC:VERBOSE_LEVEL_NONE;
        for(int i=0; i<cells.length; i++)
            cells[i].setVerbose(verbose);
        if(isVerbose())
            printProperties();
    }

    /**
     *  Sets the verbose mode.
     */
    public void setVerbose(int verboseLevel)
    {
        this.verboseLevel= verboseLevel;
        for(int i=0; i<cells.length; i++)
            cells[i].setVerbose(verboseLevel);
        if(isVerbose())
            printProperties();
    }


    /**
     *   Sets the drop target.
     */
     public void setDropTarget(DropTargetListener dropListener) {
        canvas.setDropTarget(new DropTarget(canvas, dropListener));
    }

    /**
     *  Processes an AWT event.
     */
    public void processAwtEvent(AWTEvent e,String type, String data)
    {
        eventHandler.putEventToQueue(new Event(e,type,data));
        needsRefresh( cellCount);
    }

    /**
     *  Processes an event.
     */
    public void processEvent(String type, String data)
    {
        eventHandler.putEventToQueue(new Event(type,data));
        needsRefresh( cellCount);
    }

     /**
     *  Processes an event on the active cell.
     */
    public void processCellEvent(String type, String data)
    {
        // Only the active cell is scheduled for redraw, whereas processEvent schedules all cells.
        eventHandler.putEventToQueue(new Event(type,data,CELL_RANGE));
        needsRefresh(activeCell);
    }

    /**
     *  Processes a component event.
     */
    public void processComponentEvent(Object component,String type, String data)
    {
        eventHandler.putEventToQueue(new Event(component,type,data));
        needsRefresh( activeCell);
    }


    /**
     *  Gets the event handler of this scene.
     */
    public MSpaceEventHandler getEventHandler()
    {
        return eventHandler;
    }


    /**
     *  Sets the motion mode of all cells of this scene to STANDING or MOVING.
     */
    public void setMotionMode(int motionmode)
    {

         // Repeated calls with the same mode return before touching the cells.
         if(this.motionmode==motionmode) return;
         this.motionmode=motionmode;
         for(int i=0; i<cellCount; i++)
            cells[i].setMotionMode(motionmode);
    }

    /**
    *   Turns the synchronous mode off/on. Synchronous mode means that manipulation affects all cells,
    *   not only the active one. The default value is false.
    */
    public void setSynchronousMode(boolean b)
    {
        this.synchronousMode=b;
    }


    /**
     *  Measures the rendering frame rate.
     */
    public void measureFrameRate()
    {
    }

    // ---------------------------------
    // Dimensions
    // ---------------------------------

    public int getViewportWidth()
    {
        return width;
    }

    public int getViewportHeight()
    {
        return height;
    }

    /**
     *  Sets the number of rows and columns of cells in this render area.
     *  Nothing happens if either value is not positive.
     */
    public void setSceneSize(int rowCount,int columnCount) throws Exception
    {
        if( rowCount<=0 || columnCount<=0 )
            return;
        int oldrowCount=this.rowCount;
        int oldcolumnCount=this.columnCount;
        this.rowCount=rowCount;
        this.columnCount=columnCount;
        cellCount=rowCount*columnCount;

        // The active index may not exist in the resized grid, so it is cleared first. Afterwards
        // only a single-cell scene gets an active cell back; callers must set one otherwise.
        deactivateActiveCell();
        initCells(oldrowCount,oldcolumnCount);
        // Gives every cell, including new ones, its row, column, index, origin and the GL objects.
        // Before GL init, gl and glu are still null here.
        setContexts();
        // Lays the cells out for the new grid at the current panel size. On a panel still of zero
        // size, setSize returns without doing anything.
        this.setSize(super.getWidth(),super.getHeight());
        if(cellCount==1)
            setActiveCell(0);
        this.needsRefresh(cellCount);
    }

    /**
     * Creates a new cell in the graphic scene.
     * If there is an empty cell in the scene, it will be activated.
     */
    public void createNewCell() throws Exception{

        // An existing empty cell is reused before the grid is enlarged.
        for(int i=0;i<cells.length;i++) {
            if(cells[i].getComponentCount()==0) {
                setActiveCell(i);
                return;
            }
        }

        // Grows the smaller dimension so the grid stays near square: 1x1 becomes 1x2, then 2x2,
        // then 2x3, then 3x3.
        if(rowCount<columnCount)
            setSceneSize(rowCount+1,columnCount);
        else
            setSceneSize(rowCount,columnCount+1);

        // The scan above found no empty old cell, so the cell activated here is one of the newly
        // created ones.
        for(int i=0;i<cells.length;i++) {
            if(cells[i].getComponentCount()==0) {
                setActiveCell(i);
                return;
            }
        }

    }

    /**
     *  Sets the bounds of the scene and lays out the cells.
     */
    public void setBounds(int x, int y, int w, int h)
    {
        if( w<=0 || h<=0 )
            return;

        super.setBounds(x,y,w,h);

        // canvas is null until the constructor creates it; earlier layout calls only size the
        // panel.
        if (canvas == null)
            return;

        // Cell size is rounded down and the used area is trimmed to a whole multiple. For example,
        // w=803 with 2 columns gives cells 401 wide and a canvas 802 wide.
        int cellWidth  = w/columnCount;
        int cellHeight = h/rowCount;
        width  = cellWidth *columnCount;
        height = cellHeight*rowCount;
        canvas.setSize(width,height);
        for(int cell = 0; cell< cellCount; cell++)
        {
            // OpenGL counts y from the bottom, so row 0 gets the highest origin. With 2 rows and
            // h=600, row 0 starts at y=300 and row 1 at y=0.
            cells[cell].setOrigin(
                    getCellColumn(cell)*w/columnCount,
                          (rowCount-1-getCellRow(cell))*h/rowCount );
            cells[cell].setSize(cellWidth, cellHeight );
        }
        eventHandler.sceneSizeChanged();
        needsRefresh(cellCount);
    }

    public void setSize(int w, int h)
    {
        if( w<=0 || h<=0 )
            return;

        int cellWidth  = w/columnCount;
        int cellHeight = h/rowCount;
        width  = cellWidth *columnCount;
        height = cellHeight*rowCount;

        super.setSize(w,h);

        canvas.setSize(width,height);

        for(int cell = 0; cell< cellCount; cell++)
        {
            cells[cell].setOrigin(
                    getCellColumn(cell)*width/columnCount,
                          (rowCount-1-getCellRow(cell))*height/rowCount );
            cells[cell].setSize(cellWidth, cellHeight );
        }

        eventHandler.sceneSizeChanged();
        // Before init has stored the drawable, there is nothing to call display on.
        if(isGLInitialized() )
            glAutoDrawable.display();
    }

    public void setNearEdgeTolerance(int tolerance)
    {
        for(int cell = 0; cell< cellCount; cell++)
        {
            cells[cell].setNearEdgeTolerance(tolerance);
        }
    }


    public int getCellTop()
    {
        // With no active cell, the bounds of the whole viewport are returned.
        if(activeCell==-1)
            return height;
        return cells[activeCell].getTop();
    }

    public int getCellButtom()
    {
        if(activeCell==-1)
            return 0;
        return cells[activeCell].getButtom();
    }

    public int getCellLeft( )
    {
        if(activeCell==-1)
            return 0;
        return cells[activeCell].getLeft();
    }

    public int getCellRight( )
    {
        if(activeCell==-1)
            return width;
        return cells[activeCell].getRight();
    }


    public int getCellWidth()
    {
        // After layout, width is a whole multiple of columnCount, so this gives the exact cell
        // width.
        return width/columnCount;
    }

    public int getCellHeight()
    {
        return height/rowCount;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public int getCellCount()
    {
        return cellCount;
    }

    /**
     * Row-major index. This overload takes the column count explicitly so initCells can address
     * cells of the old layout.
     */
    private int getCellIndex(int row,int column, int columnCount)
    {
        return row*columnCount+column;
    }

    /**
     * With 3 columns, index 4 is row 1, column 1.
     */
    private int getCellRow(int index)
    {
        return index/columnCount;
    }

    private int getCellColumn(int index)
    {
        return index%columnCount;
    }

    private int getCellIndex(int row,int column)
    {
        return row*columnCount+column;
    }

    // -------------------------
    // Management of components
    // -------------------------

     /**
     *  Gets the number of all graphic components defined in this render area.
     */
    public int getGraphicComponentCount()
    {
        int result=0;
        for(int i=0; i<cells.length; i++)
            result+=cells[i].getComponentCount();
        return result;
    }


    /**
     *  Adds a new GraphicComponent to the active cell of this render area,
     *  or to the first cell if there is no active cell.
     *  @return true if the component was added, false if it could not be added.
     */
    public boolean addComponent(GraphicComponent c)throws Exception{
        // Falls back to cell 0 when no cell is active. The check below rejects a null component, a
        // missing cell array or cell, and an out-of-range index.
        int cellIndex = (activeCell!=-1)?activeCell:0;

        if(!isAbleToAddComponent(c,cellIndex))
            return false;

        // The id is set before the cell lists the component: the GL init on the event thread
        // gives every listed component its cell index through the id.
        c.setId(cellIndex, cells[cellIndex].getComponentCount());
        int componentIndex = cells[cellIndex].addComponent(c);
        c.setProgressBar(progressBar);
        // Before GL init, the component receives no GL objects here.
        if(isGLInitialized() )
            c.setGL(gl,glu);
        // The id pairs the cell index with the index the cell returned.
        // removeComponent(GraphicComponent) relies on it to find the cell.
        c.setId(cellIndex,componentIndex);
        needsRefresh( cellIndex);
        return true;
    }

    /**
     * Add a new GraphicComponent to a new cell in the GraphicScreen. If there is an empty cell,
	 * it will be used, otherwise a new cell will be created.
     */
    public boolean addComponentToEmptyCell(GraphicComponent c)throws Exception{
        createNewCell();
        return addComponent(c);
    }

    /**
     *  Adds a new GraphicComponent to a cell specified by its index.
     *  @param c the component to add.
     *  @param cellIndex the index of the cell.
     *  @return always true.
     */
    public boolean addComponent(GraphicComponent c, int cellIndex)throws Exception
    {
        // No range check here: an invalid cellIndex throws ArrayIndexOutOfBoundsException. The
        // progress bar is not passed to the component.
        c.setId(cellIndex, cells[cellIndex].getComponentCount());
        int componentIndex = cells[cellIndex].addComponent(c);
        if(isGLInitialized() )
            c.setGL(gl,glu);
        c.setId(cellIndex,componentIndex);
        needsRefresh( cellIndex);
        return true;
    }


    /**
     *  Adds a new coordinate system component to a cell specified by its index.
     *  @param cell the index of the cell.
     *  @return the new coordinate system component.
     */
    public CoordinateComponent addCoordinateSystem( int cell )throws Exception
    {
        CoordinateComponent coord=new CoordinateComponent();
        coord.setName("Coordinate System");
        addComponent( coord, cell );
        return  coord;
    }


    /**
     *  Removes the selected components of the active cell.
     */
    public void removeSelectedComponents()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].removeSelectedComponents();
        eventHandler.updateSelectionBar();
        needsRefresh( activeCell);
    }

    /**
     *  Removes the unselected components of the active cell.
     */
    public void removeUnselectedComponents()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].removeUnselectedComponents();
        eventHandler.updateSelectionBar();
        needsRefresh( activeCell);
    }

    /**
     *  Removes the unselected monitors of all cells.
     */
    public void removeUnselectedMonitors()
    {
        for(int i=0; i<cellCount; i++)
            cells[i].removeUnselectedMonitors();
        eventHandler.updateSelectionBar();
        needsRefresh( cellCount);
    }



    /**
     *  Removes all components from all cells of this render area.
     */
    public void removeAllComponents()
    {
    	// The selection bar is cleared before the components are removed.
    	eventHandler.clearSelectionBar();
        for(int i=0; i<cellCount; i++)
            cells[i].removeAllComponents();
		eventHandler.checkPaletteChooser();
		eventHandler.updateIsoSpinner();
        needsRefresh( cellCount);
    }

    /**
     *  Removes all components of a specified class from the active cell.
     */
    public void removeAllComponents(Class c)
    {
        if(activeCell==-1)
            return;
        cells[activeCell].removeComponent(c);
        needsRefresh( activeCell);
    }

    /**
     *  Removes the given component from its cell.
	 *  @param comp component to be removed from the cell.
     */
    public void removeComponent(GraphicComponent comp)
    {
        // The cell is found from the component's own id, so the component must have been added
        // through this scene.
        cells[comp.getId().getCellIndex()].removeComponent(comp);
        needsRefresh( comp.getId().getCellIndex());
		eventHandler.checkPaletteChooser();
		eventHandler.updateIsoSpinner();
    }

    public void removeComponent(UOID id)
    {
        cells[id.getCellIndex()].removeComponent(id.getComponentIndex());
        needsRefresh(id.getCellIndex());
    }

    /**
     *  Checks the existence of a component in the render area.
     */
    public boolean containsComponent(GraphicComponent c)
    {
        for(int i =0; i<cells.length; i++)
            if( cells[i].containsComponent(c))
                return true;
        return false;
    }

    private boolean isAbleToAddComponent(GraphicComponent c, int cellIndex)
    {
        if(cells==null)
        {
            System.err.println("cells have not been initialized");
            return false;
        }
        if(c==null)
        {
            System.err.println("component have not been initialized");
            return false;
        }
        if( cellIndex>=cellCount||cellIndex<0)
        {
            System.err.println("cellIndex is out of range");
            return false;
        }
        if( cells[cellIndex]==null)
        {
            System.err.println("cells["+cellIndex+"] have not been initialized");
            return false;
        }
        return true;
    }

    /**
     *  Changes the active cell to the one specified by the cellIndex.
     */
    public void setActiveCell(int cellIndex)
    {
        // There is no range check on cellIndex. The previous cell is set inactive before the
        // switch.
        if(activeCell>=0)
            cells[activeCell].setInactive();
        activeCell=cellIndex;
        cells[activeCell].setActive();
        needsRefresh( activeCell);
    }

    /**
     *  There will be no active cell in this render area..
     */
    public void deactivateActiveCell()
    {
        if(activeCell>=0)
        {
            cells[activeCell].setInactive();
            activeCell=-1;
        }
    }

    /**
     *  Gets the cell specified by the cellIndex.
     */
    public GraphicCell getCell(int cellIndex)
    {
        return cells[cellIndex];
    }

    /** Gets the index of the active cell.
     */
    public int getActiveCellIndex()
    {
        return activeCell;
    }

    /**
     * Gets the active cell of this render area.
     * @return a GraphicCell instance that represents the active cell in this renderer.
     */
    public GraphicCell getActiveCell()
    {
        return activeCell==-1?null:cells[activeCell];
    }

    /**
     * Checks if the cell specified by the index parameter is active.
     * @param cell the index of the cell to be checked.
     * @return true if the given cell is the active cell.
     */
    public boolean isActiveCell(int cell)
    {
        // With a single cell, every index counts as active, even when activeCell is -1.
        return cellCount==1||cell==activeCell;
    }

    /**
     * Checks if this render area has any selected object.
     * @return true if any object is currently selected.
     */
    public boolean hasSelectedComponent()
    {
        if(activeCell==-1)
            return false;
        return cells[activeCell].hasSelectedComponent();
    }

    /**
     * Check if any sub component is selected on the active cell.
     * @return true if a sub component is currently selected.
     */
    public boolean hasSelectedComponentElement()
    {
        if(activeCell==-1)
            return false;
        return cells[activeCell].hasSelectedComponentElement();
    }

    /**
     *  Gets the GraphicComponent specified by the index from the active cell.
     *  @param index the index of the component to search.
     *  @return the GraphicComponent with the given index or null if there no component
     *  with that index or there is no active cell in this render area.
     */
    public GraphicComponent getGraphicComponent(int index)
    {
        if(activeCell==-1)
            return null;
        else
            return cells[activeCell].getComponent(index);
    }

    public GraphicComponent getGraphicComponent(int cellIndex,int index)
    {
        // An out-of-range cell index gives null instead of an exception.
        if(cellIndex < 0 || cells.length<=cellIndex)
            return null;
        else
            return cells[cellIndex].getComponent(index);
    }

    public GraphicComponent getGraphicComponent(UOID id)
    {
        return cells[id.getCellIndex()].getComponent(id.getComponentIndex());
    }


    /**
     *  Hides the selected components of the active cell.
     */
    public void hideSelectedComponents()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].hideSelectedComponents();
        needsRefresh( activeCell);
    }

    /**
     *  Hides the unselected components of the active cell.
     */
    public void hideUnselectedComponents()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].hideUnselectedComponents();
        needsRefresh( activeCell);
    }

    /**
     *  Fades the selected components of the active cell.
     */
    public void fadeSelectedComponents()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].fadeSelectedComponents();
        needsRefresh( activeCell);
    }

    /**
     *  Fades the unselected components of the active cell.
     */
    public void fadeUnselectedComponents()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].fadeUnselectedComponents();
        needsRefresh( activeCell);
    }


    /**
     *  Makes the components of the active cell visible.
     */
    public void showAllComponents()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].showAllComponents();
        needsRefresh( activeCell);
    }

    /**
     *  Shows the faded components of the active cell.
     */
    public void showFaded()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].showFaded();
        needsRefresh( activeCell);
    }


    /**
     *  Hides all monitors of the active cell.
     */
    public void hideAllMonitors()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].hideAllMonitors();
        needsRefresh( activeCell);
    }

    /**
     *  Shows all monitors of the active cell.
     */
    public void showAllMonitors()
    {
        if(activeCell==-1)
            return;
        cells[activeCell].showAllMonitors();
        needsRefresh( activeCell);
    }


    /**
     *  Shows only the molecular components of the active cell by a given class type.
     *  The components of the class c will be visible.
     *  @param c the class of the moleular components to show in this renderer.
     */
    public void showAllComponents(Class c)
    {
        if(activeCell==-1)
            return;
        cells[activeCell].showAllComponents(c);
        needsRefresh( activeCell);
    }

    /**
     *  Hides all components of a given class type.
     *  @param c the class of the moleular components to hide in this renderer.
     */
    public void hideAllComponents(Class c)
    {
        if(activeCell==-1)
            return;
        cells[activeCell].hideAllComponents(c);
        needsRefresh( activeCell);
    }

    /**
     *  Gets the molecular components of a given class type.
     *  @param c the class of the moleular components to search in this renderer.
     *  @return an ArrayList of the components specified by class <i>c</i>.
     */
    public ArrayList getAllComponents(Class c)
    {
        if(activeCell==-1)
            return null;
        ArrayList result =new ArrayList();
        // Only exact class matches are returned; subclasses of c are left out. Returns null, not
        // an empty list, when no cell is active.
        GraphicCell cell=cells[activeCell];
        for(int i=0;i<cell.getComponentCount();i++)
            if((cell.getComponent(i)).getClass().equals(c ))
                result.add(cell.getComponent(i));
        return result;
    }


    // -------------------------
    // DrawProperties
    // -------------------------

    /**
     *  Gets a global draw properties of this scene.
     */
    public String getDrawProperty(String name)
    {
        return (String)globalDrawProperties.get(name);
    }

    /**
     *  Gets a draw properties of the active cell.
     */
    public String getCellDrawProperty( String property )
    {
        // Returns an empty string rather than null when no cell is active.
        if(activeCell==-1)
            return "";
        return cells[activeCell].getCellDrawProperty(property);
    }

    /**
     *  Gets a draw properties of the specified cell.
     */
    public String getCellDrawProperty( int cellIndex,String property)
    {
        return cells[cellIndex].getCellDrawProperty(property);
    }

    /**
     *  Sets a draw properties to the specified cell of this scene.
     */
    public void setCellDrawProperty( int cellIndex,String property, String value )throws Exception
    {
        cells[cellIndex].setDrawProperty(property,value);
        needsRefresh( cellIndex);
    }

    /**
     *  Sets a list draw properties to this scene.
     */
    public void setDrawProperty(Properties p)throws Exception
   {
        Enumeration keys=p.keys();
        while(keys.hasMoreElements())
        {
            String key=(String)keys.nextElement();
            setDrawProperty(key,p.getProperty(key));
        }
    }


    /**
     * Sets the global draw property for this scene in case it causes immediate
     * change on all cells.
     */
    public void setDrawProperty(String property, String value )throws Exception
    {
        // Also stored in the global set, so cells created later by initCells start with this
        // value.
        globalDrawProperties.setProperty(property,value);
        for(int i =0; i<cellCount;i++)
        {
            cells[i].setDrawProperty(property,value);
        }
        needsRefresh( cellCount);
    }

    /**
     * Sets a global draw property for this scene on the specified range (scene, cell or a component).
     */
    public void setDrawProperty(String property, String value, int range)throws Exception{

        switch(range) {
            case COMPONENT_RANGE: {
                break;
            }
            case CELL_RANGE: {
                // Applied to the active cell only and not recorded globally, so cells created
                // later do not get it.
                if(activeCell!=-1)
                    cells[activeCell].setDrawProperty(property,value);
                break;
            }
            case SCENE_RANGE: {
                setDrawProperty(property,value);
                break;
            }

        }
    }

    /**
     *  Resets all of the draw properties of this scene to default.
     */
    public void resetSettings()throws Exception
    {
        // The defaults overwrite only the keys listed in initDrawProperties; other keys set
        // earlier keep their values.
        initDrawProperties();
        // These color events are queued and take effect at the next display.
        processEvent("Colors.HelixColor","#ff0000");
        processEvent("Colors.SheetColor","#00ff00");
        processEvent("Colors.CoilColor","#ffffff");
        for(int i =0;i<cellCount;i++)
            cells[i].setCellDrawProperties(globalDrawProperties);
        // Only the active cell's view is reset; resetAll resets every cell.
        resetView();
    }

    private void initDrawProperties()
    {
        globalDrawProperties.setProperty("Ligand.DrawType","BallAndStick"           );
        globalDrawProperties.setProperty("Ligand.Hydrogens",          "false"         );
        globalDrawProperties.setProperty("Ligand.LonePairs",          "false"         );
        globalDrawProperties.setProperty("Ligand.ColorType",          "CPK"            );
        globalDrawProperties.setProperty("Ligand.StickRadius", "0.3" );
        globalDrawProperties.setProperty("MacroMolecule.DrawType",                "Wire"      );
        globalDrawProperties.setProperty("MacroMolecule.LonePairs",               "false"     );
        globalDrawProperties.setProperty("MacroMolecule.ColorType","CPK"            );

        globalDrawProperties.setProperty("Water.DrawType","Wire"            );
        globalDrawProperties.setProperty("Water.ColorType","CPK"            );
        globalDrawProperties.setProperty("Water.Hydrogens","true"           );
        globalDrawProperties.setProperty("Water.BallRadius","0.4"           );

        globalDrawProperties.setProperty("Ion.DrawType","Spacefill"         );
        globalDrawProperties.setProperty("Ion.ColorType","CPK"              );

        globalDrawProperties.setProperty("PharmacophorePoint.DrawType","Transparent"    );
        globalDrawProperties.setProperty("PharmacophoreArrow.DrawType","Solid"          );
        globalDrawProperties.setProperty("Surface.DrawType","Solid"         );
        globalDrawProperties.setProperty("Surface.ColorType", "Constant"    );
        globalDrawProperties.setProperty("Surface.ProbeRadius","1.4"        );
        globalDrawProperties.setProperty("Surface.Simplification","false"   );
        globalDrawProperties.setProperty("Surface.AutoResolution","true"   );
        globalDrawProperties.setProperty("Surface.Resolution","0.55"        );
        globalDrawProperties.setProperty("Surface.IsoValue","0.018"         );

        globalDrawProperties.setProperty("SecondaryStructure.DrawType","Cartoon");
        globalDrawProperties.setProperty("SecondaryStructure.ColorType","SecondaryStructure");

        globalDrawProperties.setProperty("Quality","Medium");

        globalDrawProperties.setProperty("Label.OnlyOnHeavyAtoms", Boolean.FALSE.toString());

    }


    /**
     * Sets the view to the default settings for the active cell of the render area.
     */
    public void resetView()
    {
        this.needsReset( activeCell );
    }

    /**
     * Sets the view to the default settings for all cells of the render area.
     */
    public void resetAll()
    {
        // Assigned directly rather than through needsReset(int), so any single pending reset is
        // replaced by a reset of all cells.
        this.needsReset = cellCount;
    }

    /**
     *  Antialiasing turns on/off
     */
    public void setAntialias(boolean antialias)
    {
        // The same value returns early and schedules no redraw.
        if(this.antialias==antialias)
            return;
        this.antialias=antialias;
        for(int i=0;i<cellCount;i++)
            cells[i].setAntialias(antialias);
        this.needsRefresh(cellCount);
    }
    public boolean isAntialiasEnabled()
    {
        return antialias;
    }

    /**
     *  Get the background color of the viewer.
     */
    public Color getBackgroundColor()
    {
        return this.backgroundColor;
    }


    /**
     *  Sets the background color of the viewer.
     */
    public void setBackgroundColor(Color c)
    {
        this.backgroundColor= c;
        this.backgroundColorChanged = true;
        for(int i =0; i < cells.length; i++ )
            cells[i].setBackgroundColor( this.backgroundColor);
        this.needsRefresh( cellCount);
    }

    /**
     *  Gets the transparency flag of the viewer.
     */
    public boolean isTransparentBackgroundEnabled()
    {
        return transparentBackground==0;
    }

    /**
     *  Sets the transparency of the viewer. false -> no transparency
     */
    public void setTransparentBackground(boolean b)
    {
        this.transparentBackground = b?0:1;
        this.backgroundColorChanged = true;
        this.needsRefresh( cellCount);
    }

    /**
     *  Gets the smooth background flag of the viewer.
     */
    public boolean isSmoothBackgroundEnabled()
    {
        return smoothBackground;
    }

    /**
     *  Sets the smooth background flag of the viewer.
     */
    public void setSmoothBackground(boolean b)
    {
        this.smoothBackground = b;
        for(int i =0; i < cells.length; i++ )
            cells[i].setSmoothBackgroud( b);
        this.needsRefresh( cellCount);
    }


    // ------------------------------------------
    // Callback Methods
    // ------------------------------------------

    /**
     *  Called by the drawable when it has been resized. Resizes the cells to fit
     *  the new dimensions.
     *  @param glAutoDrawable The GLAutoDrawable object, who calls the callback
     *  method reshape.
     */

    public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height )
    {
        // Same rounding as setBounds: the used area is a whole multiple of the cell size and the
        // leftover pixels stay unused. Cell origins are not recomputed here.
        int cellWidth= width /columnCount;
        int cellHeight= height /rowCount;

        this.width=cellWidth*columnCount;
        this.height=cellHeight*rowCount;

        for(int i =0; i < cellCount; i++ )
        {
            cells[i].setSize(cellWidth, cellHeight );
        }
        needsRefresh ( cellCount);
    }

    /**
     *  Called by the drawable when the display mode or the display device associated with the GLDrawable has changed.
     *  @param glAutoDrawable The GLAutoDrawable object, who calls the callback
     *  method display.
     */
    public void displayChanged(GLAutoDrawable glAutoDrawable, boolean modeChanged, boolean deviceChanged )
    {
    }

    /**
     *  Returns true if the scene is already initialized, otherwise false.
     */
    public boolean isGLInitialized()
    {
        return gl!=null&&glAutoDrawable!=null;
    }


    /**
     * Get the GL context of the viewer.
     */
    public GL getGL()
    {
        return gl;
    }

    /**
     * Gets the GLAutoDrawable associated to this viewer instance.
     */
    public GLAutoDrawable getGLAutoDrawable()
    {
        return glAutoDrawable;
    }

    /**
     * Gets the GLCanvas associated to this viewer instance.
     */
    public GLCanvas getGLCanvas()
    {
        return canvas;
    }

     /**
     * Gets the GLCapabilities associated to this viewer instance.
     */
    public GLCapabilities getGLCapabilities()
    {
        return capabilities;
    }


    public String getGLInfo(boolean extended)
    {
	    String result="";
        result+="OpenGL Renderer = "+gl.glGetString(GL.GL_RENDERER)+
        "\nOpenGL Version = "   +gl.glGetString(GL.GL_VERSION)+
        "\nOpenGL Vendor = "    +gl.glGetString(GL.GL_VENDOR);
        if(extended|| verboseLevel==VERBOSE_LEVEL_DEVEL)
        {
            result+="\nOpenGL Extensions  = "+gl.glGetString(GL.GL_EXTENSIONS);
        }
		return result;
    }


    /**
     *  Called by the drawable immediately after the OpenGL context is initialized for the first time.
     *  Can be used to perform one-time OpenGL initialization such as setup of lights and display lists.
     *  @param glAutoDrawable The GLAutoDrawable object, who calls the callback
     *  method display.
     */
    public void init(GLAutoDrawable glAutoDrawable)
    {
        try{

            // A second init on the same scene is refused. The exception is raised inside the try,
            // so it is reported through the event handler instead of reaching JOGL.
            if(initialized) {
                System.out.println("Init is being called by "+Thread.currentThread().getName());
                System.out.println("GL: "+gl);
                System.out.println("Multiple call to GLeventListener's init.");
                throw new RuntimeException("Exception in GL initialization: GL is already initialized");
            }

            if(progressBar!=null);
            gl=glAutoDrawable.getGL();
            setProgress(2);
            glu=new GLU();
            setProgress(4);
            this.glAutoDrawable=glAutoDrawable;
            setProgress(6);
            // Cells receive gl and glu here. Cells laid out before init only received null for
            // both.
            setContexts();
            setProgress(8);
            initLights();
            setProgress(10);
            gl.glShadeModel(GL.GL_SMOOTH);
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glDepthFunc(GL.GL_LEQUAL);
            gl.glClearAccum(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glBlendFunc(GL.GL_SRC_ALPHA,GL.GL_ONE_MINUS_SRC_ALPHA);
            setProgress(15);
            gl.glLineWidth( 1.0f );
            gl.glPointSize( 1.0f );
            gl.glEnable( GL.GL_DEPTH_TEST );
            gl.glEnable( GL.GL_LINE_SMOOTH );
            gl.glEnable( GL.GL_POINT_SMOOTH );
            // GL_NORMALIZE rescales normals after scaling transforms, so lighting stays correct on
            // scaled geometry.
            gl.glEnable( GL.GL_NORMALIZE );
            gl.glEnableClientState( GL.GL_VERTEX_ARRAY );
            gl.glEnableClientState( GL.GL_NORMAL_ARRAY );
            // With scissor testing on, glClear and drawing only touch the pixels inside the
            // scissor box that is current at that time.
            gl.glEnable( GL.GL_SCISSOR_TEST );
            gl.glEnable(GL.GL_COLOR_MATERIAL);
            setProgress(25);
            float[] rgb=new float[4];
            backgroundColor.getRGBComponents(rgb);
            // The alpha of the clear color is the transparentBackground field: 0 when transparency
            // is on, 1 when it is off.
            gl.glClearColor(rgb[0],rgb[1],rgb[2],transparentBackground);
            setProgress(30);
            gl.glFogi(GL.GL_FOG_MODE, GL.GL_LINEAR);
            // Fog uses the background color, so distant geometry fades into the background.
            gl.glFogfv(GL.GL_FOG_COLOR, rgb,0);
            gl.glFogf(GL.GL_FOG_DENSITY, 0.5f);
            setProgress(40);

            // Set only after every GL setup step above has succeeded; a failure earlier leaves it
            // false.
            initialized=true;     // the scene is initialized
            GLInfo = getGLInfo( false );
            if(verboseLevel!=VERBOSE_LEVEL_NONE)
                System.out.println(GLInfo);
            // The first frame after init resets the view of the active cell.
            resetView();
            setProgress(100);


        }catch(OutOfMemoryError e){
            eventHandler.handleMyErrors(e);
        }catch(Throwable e){
            eventHandler.handleMyErrors(e, "Initialization Error");
        }finally{
            // The progress bar is stopped even when initialization failed.
            if(progressBar!=null){
                progressBar.stop();
            }
        }
    }


    /**
     * Progress is reported only when a progress bar was given.
     */
    private void setProgress(int b){
        if(progressBar!=null){
            progressBar.setProgress(b);
        }
    }

    private void initCells()throws Exception
    {
        if(this.cells==null)
        {
            this.cells = new GraphicCell[cellCount];
            for(int i =0;i<cellCount;i++)
            {
                cells[i] = new GraphicCell();
                cells[i].setCellDrawProperties(globalDrawProperties);
                cells[i].setBackgroundColor(backgroundColor);
            }
        }
        else
        {

            int oldCell=0;
            if(cells.length<cellCount)
                oldCell=cells.length;
            else
                oldCell=cellCount;

            GraphicCell[] newCells = new GraphicCell[cellCount];

            int i =0;

            for(i=0;i<oldCell;i++)
                newCells[i]=cells[i];

            for(;i<cellCount;i++)
            {
                newCells[i] = new GraphicCell();
                newCells[i].setCellDrawProperties(globalDrawProperties);
                newCells[i].setBackgroundColor(backgroundColor);
            }

            this.cells = newCells;

        }
    }

    private void initCells(int oldrowCount, int oldcolumnCount)throws Exception
    {
        if(this.cells==null)
        {
            this.cells = new GraphicCell[cellCount];
            for(int i =0;i<cellCount;i++)
            {
                cells[i] = new GraphicCell();
                cells[i].setCellDrawProperties(globalDrawProperties);
                cells[i].setBackgroundColor(backgroundColor);
                cells[i].setSmoothBackgroud(smoothBackground);
            }
        }
        else
        {
            // Kept cells are copied by flat index: the first min(rows)*min(columns) slots. For
            // example, going from 2x2 to 2x3 copies indices 0 to 3.
            GraphicCell[] newCells = new GraphicCell[cellCount];

            int oldRowCount = rowCount<oldrowCount?rowCount:oldrowCount;
            int oldColumnCount = columnCount<oldcolumnCount?columnCount:oldcolumnCount;

            int i =0;

            for( i=0;i<oldRowCount*oldColumnCount;i++)
                newCells[i]=cells[i];

            // Every slot not filled from the old array gets a fresh cell with the current global
            // draw properties, background color and smooth-background flag.
            for(i=0;i<cellCount;i++)
            {
                if( newCells[i]==null)
                {
                    newCells[i] = new GraphicCell();
                    newCells[i].setCellDrawProperties(globalDrawProperties);
                    newCells[i].setBackgroundColor(backgroundColor);
                    newCells[i].setSmoothBackgroud(smoothBackground);
                }
            }


            // the scene shrank: remove the components of the dropped cells
            if(cells.length>newCells.length)
            {
                // If the column count decreased, components in the dropped columns of the kept
                // rows are removed. Otherwise the rows past the kept ones are emptied. Cells are
                // addressed with the old column count because the old array is still the one in
                // use.
                if(columnCount<oldcolumnCount)
                {
                    for(int r =0; r<oldRowCount;r++)
                    {
                        for(int c =oldColumnCount;c<oldcolumnCount;c++)
                        {
                            Iterator componentIterator=cells[getCellIndex(r,c,oldcolumnCount)].getComponentIterator();
                            while(componentIterator.hasNext())
                            {
                                GraphicComponent component=(GraphicComponent)componentIterator.next();
                                componentIterator.remove();
                                removeComponent(component);
                                eventHandler.updateSelectionBar(component);
                            }

                        }
                    }
                }
                else
                {
                    for(int r =oldRowCount; r<oldrowCount;r++)
                    {
                        for(int c =0;c<oldColumnCount;c++)
                        {
                            Iterator componentIterator=cells[getCellIndex(r,c,oldcolumnCount)].getComponentIterator();
                            while(componentIterator.hasNext())
                            {
                                GraphicComponent component=(GraphicComponent)componentIterator.next();
                                componentIterator.remove();
                                removeComponent(component);
                                eventHandler.updateSelectionBar(component);
                            }
                        }
                    }
                }
            }
            // The new array is installed only after removal, because removeComponent indexes
            // this.cells by the component's stored cell index, which refers to the old layout.
            this.cells = newCells;
        }
    }


    private void initLights()
    {
        float position[] = new float[]{ 0f, 0f, 1f, 0.0f };

        gl.glLightModelf (GL.GL_LIGHT_MODEL_TWO_SIDE, 1f );
		gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, position, 0);
		gl.glEnable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_LIGHT0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE, Colors.grayF, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100.0f);
    }

    private void setContexts()
    {
        for(int cell = 0; cell< cellCount; cell++)
        {
            cells[cell].setContexts(
                  getCellRow(cell),
                  getCellColumn(cell),
                  cell,
                  getCellColumn(cell)*width/columnCount,
                    (rowCount-1-getCellRow(cell))*height/rowCount,gl,glu);
        }
    }



    /**
     *  Called by the drawable to initiate OpenGL rendering by the client.
     *  After all GLEventListeners have been notified of a display event, the
     *  drawable will swap the back buffers.
     *  @param glAutoDrawable The GLAutoDrawable object, who calls the callback
     *  method display.
     */
    public void display(GLAutoDrawable glAutoDrawable)
    {
        try
        {
            // Queued events are drained first, so the state they change is what this frame draws.
            int n=eventHandler.getEventCount();
            int i=0;
            while(!eventHandler.isReady()){
                eventHandler.processNextEvent();
                setProgress(i++*n/10);
            }


            // While the flag is set, the clear and fog colors are re-applied from the stored
            // background color.
            if( backgroundColorChanged ){
                float[] rgb = new float[4];
                backgroundColor.getRGBComponents(rgb);
                gl.glClearColor(rgb[0],rgb[1],rgb[2],transparentBackground);
                gl.glFogfv(GL.GL_FOG_COLOR, rgb,0);
            }

            // Resets are handled before drawing. Each one schedules a redraw of the reset cells,
            // so the new view shows in this same frame.
            if(needsReset== cellCount)
            {

                for(i=0;i<cellCount;i++)
                    cells[i].resetView();
                needsRefresh( cellCount);
                needsReset = -1;
            }
            else if(needsReset>-1)
            {
                cells[needsReset].resetView();
                needsRefresh( needsReset);
                needsReset = -1;
            }

            // Synchronous mode, an all-cells request and -1 all redraw every cell. Only a single
            // pending index limits drawing to that one cell.
            if(synchronousMode || needsRefresh== cellCount || needsRefresh==-1)
            {
                for(i=0;i<cellCount;i++)
                    cells[i].draw();

                refreshed();
            }
            else
            {
                cells[needsRefresh].draw();
                refreshed();
            }

            // Borders are drawn only when the scene has more than one cell.
            if(cellCount>1 )
                drawBorders();

        }catch(OutOfMemoryError e){
            eventHandler.handleMyErrors(e);
        }catch(Throwable e){
            eventHandler.handleMyErrors(e, "Rendering Error");
        }
    }

    /**
     * Forces the repaint of the whole scene.
     */
    public void refresh()
    {
        glAutoDrawable.display();
    }

    /**
     * Redraw all cells.
     */
    public void redraw()
    {
        this.needsRefresh( cellCount);
        glAutoDrawable.display();
    }

    private void drawBorders()
    {
        for(int i=0; i<cellCount; i++)
            cells[i].drawBorders();
    }

    /**
     *This method includes method paint of superclass.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        if (glAutoDrawable!=null)
            glAutoDrawable.display();
    }


    private void drawUnlicensedPainting()
    {
        if(gl==null)
            return;

        if(gltext==null)
        {
            gltext=new GLText(gl,glu);
            gltext.setFont(6);
            gltext.setBackgroundColor(Colors.lightyellow);
            gltext.setBorderColor(Colors.lightyellow);
            gltext.setForegroundColor(Colors.black);
        }

        gl.glScissor(0,0,width,height);
        gl.glViewport(0,0,width,height);

        gltext.drawLabel2D(10,10,width,height,"No valid license key has been found for MarvinSpace.\nPlease contact sales@vendor.example to obtain a license key.");
    }


    /**
     * Pending-redraw state is held in one int. -1 means nothing is pending, cellCount means every
     * cell, and any other value is the single cell to redraw. A request for a different cell while
     * one is pending escalates to all cells: pending 0, then a request for 2, gives cellCount. A
     * request for -1 (no active cell) is ignored.
     */
    private void needsRefresh( int cell )
    {
        if(cell==-1||this.needsRefresh==cell)
            return;
        if(this.needsRefresh>-1 )
            this.needsRefresh= cellCount;
        else
            this.needsRefresh=cell;
    }

    /**
     * Uses the same encoding as needsRefresh: -1 is nothing, cellCount is every cell, and any
     * other value is one cell index. Two different cells escalate to cellCount.
     */
    private void needsReset(int cell )
    {
        if(cell==-1||this.needsReset==cell)
            return;
        if(this.needsReset>-1 )
            this.needsReset= cellCount;
        else
            this.needsReset=cell;
    }


    /**
     * After a frame the pending value falls back to the active cell rather than -1, so the active
     * cell stays scheduled. With no active cell it becomes -1, which display treats as redraw all.
     */
    private void refreshed()
    {
        this.needsRefresh= this.activeCell;
    }


    /**
     *  Creates a BufferedImage from the rendered image.
     */
    public BufferedImage getBufferedImage( )
    {
        return ImageUtils.readPixels(gl, 0, 0,canvas.getWidth(), canvas.getHeight());
    }


    /**
     *  Creates an image and store the result in the image buffer.
     *   The caller needs to provide a correct pre-allocated buffer with an approriate size.
     *   @param buffer The result buffer where the final image is stored.
     *   @param width  The image width.
     *   @param height The image height.
     *   @return Returns 0 if the procedure was successful, non-zero otherwise.
     */
    public int createImage(Buffer buffer, int width, int height )
    {
        // Returns -1 without rendering when no cell is active.
        if( activeCell < 0 || activeCell >= cells.length)
            return -1;

        // Tiling lets the image be larger than the drawable: the picture is rendered in 256x256
        // pieces and assembled into buffer.
        final int TILE_WIDTH = 256;
        final int TILE_HEIGHT = 256;
        TileRenderer renderer = new TileRenderer();
        renderer.setTileSize(TILE_WIDTH, TILE_HEIGHT, 0);
        renderer.setImageSize(width, height);
        // Pixels are stored as BGR bytes, so buffer needs at least width*height*3 bytes.
        renderer.setImageBuffer( GL.GL_BGR , GL.GL_UNSIGNED_BYTE, buffer );

        GraphicCell c=cells[ activeCell ];
        // The aspect ratio comes from the requested image size. Field of view and clip planes come
        // from the active cell.
        renderer.trPerspective( c.getFovY(), (float)width/(float)height, c.getNearClip(), c.getFarClip() );
        do
        {
            renderer.beginTile(gl);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
            cells[activeCell].drawComponents();
        }
        while (renderer.endTile(gl));
        return 0;

    }


    /**
     *  Seeks the cell that contains the component and sets it active.
     */
    public void activateContainerCell(GraphicComponent comp)
    {
        for(int cell=0; cell<cells.length; cell++)
        {
            Iterator mods=cells[cell].getComponentIterator();
            while(mods.hasNext())
                if(((GraphicComponent)mods.next())==comp)
                {
                    setActiveCell(cell);
                    return;
                }
        }
    }

    // ---------------------------------
    // Picking and manipulation methods
    // ---------------------------------

    /**
     *  Locates an object in the active cell.
     */
    public UOID locateObject(int x, int y)
    {
        int cell=locateCell(x,y);
        // A point in a cell other than the active one returns that cell's id, not an object inside
        // it.
        if( cell!=activeCell)
            return cells[cell].getId();
        // AWT y grows downward and GL y upward, so y is flipped against the viewport height before
        // picking.
        return cells[activeCell].locateObject(x, height-y);
    }

    public UOID locateObject(int x, int y, Class specific)
    {
        int cell=locateCell(x,y);
        if( cell!=activeCell)
            return cells[cell].getId();
        return cells[activeCell].locateObject(x, height-y,specific);
    }

    public UOID locateCellId(int x, int y)
    {
        int cell=locateCell(x,y);
        return cells[cell].getId();
    }

    /**
     *  Locates a cell.
     */
    public int locateCell(int x, int y)
    {
        // Any point outside the viewport maps to the last cell rather than being rejected.
        if(x<0||y<0||x>width-1||y>height-1)
            return cellCount-1;
        if(x<0)
            x=0;
        if(x>width-1)
            x=width-1;
        if(y<0)
            y=0;
        if(y>height-1)
            y=height-1;
        // Row-major index. With 2 columns, a point in the second column and second row gives index
        // 3.
        int column=x/(width/columnCount);
        int row=y/(height/rowCount);
        return getCellIndex(row,column);
    }

    /**
     *  Seeks an object that can be controlled from the keyboard. The chain in the active cell runs through.
     */
    public GraphicComponent getControllableObject(String chainName)
    {
        if(activeCell!=-1)
            return cells[activeCell].getControllableObject(chainName );
        else
            return null;
    }

    public boolean locationNearEdgeX(int x, int y)
    {
        if(activeCell==-1)
            return false;
        return cells[activeCell].locationNearEdgeX(x, height-y);
    }

    public boolean locationNearEdgeY(int x, int y)
    {
        if(activeCell==-1)
            return false;
        return cells[activeCell].locationNearEdgeY(x, y);
    }


    public boolean locationNearEdge(int x, int y)
    {
        if(activeCell==-1)
            return false;
        return locationNearEdgeX(x, y)||locationNearEdgeY(x, y);
    }

    /**
     *  Clear the selection state of the components in the given cell.
     */
    public void clearSelection(int cell)
    {
        cells[cell].clearSelections();
        this.needsRefresh( cell);
        // With null old and new values the property change event is always delivered, since only
        // equal non-null values are suppressed.
        firePropertyChange("selection",null,null);
    }


    public void exclusiveSelection(UOID id)
    {
        cells[id.getCellIndex()].exclusiveSelection(id.getComponentIndex());
        this.needsRefresh( id.getCellIndex());
        firePropertyChange("selection",null,null);
    }


    public void extendSelection(UOID id)
    {
        cells[id.getCellIndex()].extendSelection(id.getComponentIndex());
        this.needsRefresh( id.getCellIndex());
        firePropertyChange("selection",null,null);
    }


    public void invertSelection(UOID id)
    {
        cells[id.getCellIndex()].invertSelection(id.getComponentIndex());
        this.needsRefresh( id.getCellIndex());
        firePropertyChange("selection",null,null);
    }



    /**
     *  Use this method to query changes in the current component's selection.
     */
    public boolean componentBecameSelected(int cell)
    {
        return cells[cell].componentBecameSelected();
    }

    /**
     *  Use this method to query changes in the current component's unselection.
     */
    public boolean componentBecameUnselected(int cell)
    {
        return cells[cell].componentBecameUnselected();
    }


    // ---------------------------------
    // View manipulation methods
    // ---------------------------------

    /**
     *  Gets the transformation center of the active cell.
     */
    public float[] getTransformationCenter()
    {
        if(activeCell==-1)
            return null;
        return cells[activeCell].getTransformationCenter();
    }

   /**
     *  Gets the horizontal shift of the active cell in pixels.
     */
    public double getShiftX(int i)
    {
        // Inverse of the shift conversion: view units are scaled back to pixels at 30 units per
        // viewport width.
        return getActiveCell().getShiftX()/30.0*width;
    }

    /**
     *  Gets the vertical shift of the active cell in pixels.
     */
    public double getShiftY(int i)
    {
        return getActiveCell().getShiftY()/30.0*width;
    }


    /**
     *  Changes the transformation center of the active cell.
     */
    public void setTransformationCenter(UOID id)
    {
        if(activeCell==-1)
            return;
        if(synchronousMode)
        {
            // In synchronous mode every cell centers on the picked component's coordinates.
            // Otherwise only the id's own cell changes, which need not be the active one.
            GraphicComponent comp=cells[id.getCellIndex()].getComponent(id.getComponentIndex());
            float [] v=new float[3];
            comp.getCoordinates(v);
            for(int i=0; i<cellCount; i++)
                cells[i].setTransformationCenter(v[0],v[1],v[2] );
            this.needsRefresh( cellCount);
        }
        else
        {
            cells[id.getCellIndex()].setTransformationCenter(id);
            this.needsRefresh( id.getCellIndex());
        }
    }


    /**
     *  Changes the transformation center of the active cell.
     */
    public void setTransformationCenter(float[] transCenter)
    {
        if(activeCell==-1 || transCenter==null )
            return;
        if(synchronousMode)
        {
            for(int i=0; i<cellCount; i++)
                cells[i].setTransformationCenter(transCenter[0],transCenter[1],transCenter[2]);
            this.needsRefresh( cellCount);
        }
        else
        {
            cells[activeCell].setTransformationCenter(transCenter[0],transCenter[1],transCenter[2]);
            this.needsRefresh( activeCell);
        }
    }

    /**
     *  Move the active cell towards or away from the viewpoint. Negative values
     *  represent zooming into the scene and positive values represent zooming out.
     */
    public void zoom( double zoom)
    {
        if(activeCell==-1)
            return;
        if(synchronousMode)
        {
            for(int i=0; i<cellCount; i++)
                cells[i].zoom( zoom  );
            this.needsRefresh( cellCount);
        }
        else
        {
            cells[activeCell].zoom( zoom  );
            this.needsRefresh( activeCell);
        }
    }

    /**
     *  Animated zoom of the active cell.
     *  @param w value of zooming
     *  @param step deviding factor, which is the number of frames to turn in place of the given change.
     */
    public void zoomAnimated(double w, int step)
    {
        // The change is split into step equal parts, with one redraw each. A step of zero or less
        // runs no frames.
        double alpha=w/step;
        for(int i=0; i<step; i++)
        {
            zoom( alpha );
            refresh();
        }
    }

    /**
     *  Apply rotation on the active cell.
     */
    public void rotate(double x,double y,double z)
    {
        if(activeCell==-1)
            return;
        // Remembered so rotateWeakening can continue from the last applied rotation.
        rx=x;
        ry=y;
        rz=z;
        if(synchronousMode)
        {
            for(int i=0; i<cellCount; i++)
                cells[i].rotate(x,y,z);
            this.needsRefresh( cellCount);
        }
        else
        {
            cells[activeCell].rotate(x,y,z);
            this.needsRefresh( activeCell);
        }

    }

    /**
     *  Sets the rotation matrix of the active cell.
     */
    public void rotateTo( float[] rotateMatrix )
    {
        if(activeCell==-1)
            return;
        if(synchronousMode)
        {
            for(int i=0; i<cellCount; i++)
                cells[i].setRotateMatrix(rotateMatrix);
            this.needsRefresh( cellCount);
        }
        else
        {
            cells[activeCell].setRotateMatrix(rotateMatrix);
            this.needsRefresh( activeCell);
        }
    }


    /**
     *  Rotate the active cell with an animation. Each axis has an angle that represents
     *  the angle that the cell will be rotate by.
     *  @param angleX the rotation angle around X axis in degree.
     *  @param angleY the rotation angle around Y axis in degree.
     *  @param angleZ the rotation angle around Z axis in degree.
     */
    void rotateAnimated( double angleX,double angleY,double angleZ )
    {
        // Signs are split off so the loop works on magnitudes and restores the direction on every
        // step.
        double alphax=1.0;  //sgn of x axis rotation
        double alphay=1.0;  //sgn of y axis rotation
        double alphaz=1.0;  //sgn of z axis rotation

        if(angleX<0)  alphax=-1.0;
        if(angleY<0)  alphay=-1.0;
        if(angleZ<0)  alphaz=-1.0;

        angleX*=alphax;
        angleY*=alphay;
        angleZ*=alphaz;

        // Each axis turns in whole steps of eventHandler.rotationAngle until its remaining angle
        // is no longer positive. For example, 25 degrees with a step of 10 turns three steps, 30
        // in total.
        while(angleX>0||angleY>0||angleZ>0)
        {
            float d =eventHandler.rotationAngle;
            double dx=angleX>0?d:0;
            double dy=angleY>0?d:0;
            double dz=angleZ>0?d:0;
            angleX-=dx;
            angleY-=dy;
            angleZ-=dz;
            rotate(alphax*dx,alphay*dy,alphaz*dz);
            refresh();
        }
    }


    /**
     *  Rotate the active cell with an animation. Each axis has an angle that represents
     *  the angle that the cell will be rotate by.
     *  @param x the rotation angle around X axis in degree.
     *  @param y the rotation angle around Y axis in degree.
     *  @param z the rotation angle around Z axis in degree.
     *  @param step deviding factor, which is the number of frames to turn in place of the given change.
     */
    void rotateAnimated(double x,double y,double z, int step)
    {
        // Each frame rotates by 1/step of the total and redraws. A step of zero or less runs no
        // frames.
        for(int i=0; i<step; i++)
        {
            rotate(x/step,y/step,z/step);
            refresh();
        }
    }

    /**
     *  Rotate the active cell with an decreasing speed from the given rotation angles. The max angle is 10.
     */
    void rotateWeakening()
    {
        // Each stored angle is clamped to the range -10 to 10 before the slowdown starts.
        if( rx > 10 ) rx = 10;
        if( rx < -10 ) rx = -10;
        if( ry > 10 ) ry = 10;
        if( ry < -10 ) ry = -10;
        if( rz > 10 ) rz = 10;
        if( rz < -10 ) rz = -10;

        double max=  (Math.abs(rx)>Math.abs(ry))?Math.abs(rx):Math.abs(ry);
        // The frame count is 30 plus twice the largest clamped angle, truncated, and each angle
        // then falls linearly toward zero. For example, rx=10, ry=4, rz=0 gives 50 frames, with rx
        // dropping by 0.2 per frame.
        max= 30+(int)(2*((Math.abs(rz)> max)?Math.abs(rz):max));
        double dx = rx/max;
        double dy = ry/max;
        double dz = rz/max;
        for(int i=0; i< max; i++)
        {
            rotate(rx,ry,rz);
            refresh();
            rx -= dx;
            ry -= dy;
            rz -= dz;
        }
    }


    /**
     *  Moves the active cell to a shift position.
     *  @param x the absolute X position of the shift.
     *  @param y the absolute Y position of the shift.
     */
    public void shift(double x, double y)
    {
        if(activeCell==-1)
            return;
        // Pixels are converted to view units at 30 units per viewport width or height. For
        // example, x=60 on a 600-pixel-wide viewport shifts by 3.
        double dx=x/this.width*30.0;
        double dy=y/this.height*30.0;
        if(synchronousMode)
        {
            for(int i=0; i<cellCount; i++)
                cells[i].shift(dx,dy);
            this.needsRefresh( cellCount);
        }
        else
        {
            cells[activeCell].shift(dx,dy);
            this.needsRefresh( activeCell);
        }
    }


    /**
     *  Moves the active cell to a shift position by an animation.
     *  @param x the X position of the shift.
     *  @param y the Y position of the shift.
     *  @param step deviding factor, which is the number of frames to turn in place of the given change.
    */
    public void shiftAnimated( double x, double y, int step)
    {
        // Each frame shifts by 1/step of the total distance in pixels and redraws.
        double i=x/step;
        double j=y/step;
        for(int s=0; s<step; s++)
        {
            shift(i,j);
            refresh();
        }
    }



}
