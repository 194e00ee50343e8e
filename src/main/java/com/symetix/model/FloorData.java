/*
 * Loads one floor's map geometry from a binary stage file and keeps it in public arrays for
 * drawing and hit-testing. loadFloor builds the file path from its two arguments and file_name,
 * reads a header (size, background colour, layer count) and then five counted blocks in a fixed
 * order: strokes, polygons, lines, icons and texts. A block-end check follows each block, and the
 * bounding polygon index comes last. selectElement hands the polygons to the separately assigned
 * quadTree.
 */
package com.symetix.model;

import com.symetix.io.basictypes.DataReader;
import com.symetix.model.geometry.MapIcon;
import com.symetix.model.geometry.Polygon;
import com.symetix.model.geometry.Stroke;
import com.symetix.model.geometry.Text;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FloorData {
	
	private static final String STAGE_FILE_EXTENSION = "nmf";
	private static final String STAGE_BASE_NAME = "stage";
	
	public final short floorNum;
	public int width;
	public int height;
	public int background; 
	private int layersNum;
	public Stroke strokes[];
	public Polygon polygons[];
	public Stroke lines[];
	public MapIcon[] icons;
	public Text texts[];
	private short boundingPolygonIndex;
	
	public QuadTree quadTree;
	
	String file_name;
	public String floor_name;
	int floor_type;
	int start_zoom;
	int start_x;
	int start_y;
	int floor_no;
	
	private QuadTreeChild[] visibleQuads;
	
	
	public FloorData (short id) {
		floorNum = id;
	}
	
	/**
	 * Only valid after loadFloor has filled polygons; an index at or past the array's end gives -1
	 * instead of a destination.
	 */
	public short getPolygonDestinationIndex(int index) {
		return (index < polygons.length) ? polygons[index].destIndex : -1;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getBackground() {
		return background;
	}
	
	public void loadFloor(String dbPath, String geomAdmPath) throws IOException {
		
		// No separator is added between dbPath and geomAdmPath, so dbPath "db/", geomAdmPath "geo"
		// and file_name "f1" give "db/geo/f1.nmf".
		String fileURL = dbPath + geomAdmPath + "/" + file_name + "." + STAGE_FILE_EXTENSION;
		FileInputStream fin = new FileInputStream(fileURL);
		// the first int of the file is the buffer size to use for the rest
		BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));		

		DataValidator.validateSharedPlatform(buf);

		width = DataReader.readInt(buf);
		height = DataReader.readInt(buf);
		background = DataReader.readColorRGBA(buf);
		layersNum = DataReader.readShort(buf);
		DataValidator.validateBlockEnd(buf);

		// Each block begins with a short element count, and the blocks must be read in exactly
		// this order.
		int size = DataReader.readShort(buf);
		
		strokes = new Stroke[size];
		for (int i = 0; i < size; i++)
			strokes[i] = Stroke.read(true, (byte) 0, buf);
		DataValidator.validateBlockEnd(buf);
		size = DataReader.readShort(buf);
		polygons = new Polygon[size];
		for (int i = 0; i < size; i++)
			polygons[i] = Polygon.read(buf);
		DataValidator.validateBlockEnd(buf);
		size = DataReader.readShort(buf);
		lines = new Stroke[size];
		for (int i = 0; i < size; i++) 
			lines[i]= Stroke.read(false, (byte) 1, buf);
		DataValidator.validateBlockEnd(buf);
		size = DataReader.readShort(buf);
		icons = new MapIcon[size];
		for (int i = 0; i < size; i++)
			icons[i] = MapIcon.read(buf);
		DataValidator.validateBlockEnd(buf);
		
		//read texts:
		size = DataReader.readShort(buf);
		texts = new Text[size];
		for (int i = 0; i < size; i++)
			texts[i]= Text.read(buf);
		DataValidator.validateBlockEnd(buf);
		// The bounding polygon index is read after the texts, followed by one final block-end
		// check.
		boundingPolygonIndex = DataReader.readShort(buf);

		DataValidator.validateBlockEnd(buf);

		buf.close();
		fin.close();
	}
	
	public short selectElement(int zoom, int x, int y) {
		// The int result from the quad tree is narrowed to short. quadTree must be assigned before
		// this call.
		return (short) quadTree.selectElement(zoom, x, y, polygons, true);
	}
	
	public void dispose() {
	}


}
