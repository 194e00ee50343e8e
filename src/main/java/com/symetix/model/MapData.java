/*
 * Loads a map project's shared data from binary files in one data folder (styles, icon bitmaps and
 * their image records, a node graph, strings, destinations, two category trees and tags), then the
 * level list and each floor, and routes between destinations over the graph. Load is the entry
 * point. It calls readAllSharedData, whose read order matters, then readLevels, then loadFloor on
 * each floor. Every reader takes its buffer size from the first int of its file. findWay runs
 * Dijkstra over grafNodes with the heap helpers decreasekey and movedown, which share three
 * parallel arrays.
 */
package com.symetix.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.symetix.io.basictypes.DataReader;
import com.symetix.model.geometry.GrafNode;
import com.symetix.model.geometry.ImageInfo;
import com.symetix.model.geometry.ImageStyle;
import com.symetix.model.geometry.LineStyle;
import com.symetix.model.geometry.PolygonStyle;
import com.symetix.model.geometry.TextStyle;
import com.symetix.model.geometry.math.mPoint;
import com.symetix.model.geometry.math.mVector;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class MapData {
	
	/**
	 * One entry per level, filled by readLevels in file order; set to null when loading fails or
	 * disposeShared runs.
	 */
	public FloorData[] floors;
	/**
	 * rootNode comes from the flat category file and is used to set each destination's cattype;
	 * rootNode_tree comes from the tree file and is only read here.
	 */
	public DestinationNode rootNode, rootNode_tree;
	/**
	 * Built by readAllSharedData from destinations with cattype 106: firstbar holds the distinct
	 * first characters of their names, secondbar the distinct remainders, each sorted by length
	 * then text.
	 */
	public String[] firstbar, secondbar;
	
	private static final String DESTINATIONS_FILE_NAME = "destinations.nmd";
	private static final String CATEGORIES_FILE_NAME = "categories_flat.nmc";
	
	private static final String CATEGORIES_FILE_NAME_TREE = "categories.nmc";	
	private static final String TAGNAMES_FILE_NAME_TREE = "tagnames.nms";
	private static final String TAGS_FILE_NAME_TREE = "tags.nmt";
	
	private static final String GRAPH_FILE_NAME = "graf.nmg";
	
	private static final String LEVEL_FILE_NAME = "levels.nml";
	private static final String STYLES_FILE_NAME = "project_pallete.sty";
	private static final String STRINGS_FILE_NAME = "strings.nms";
	private static final String ICON_FILE_EXTENSION = ".nmi";

	private static final int DEFAULT_CATEGORIES_SIZE = 2;
	
	public static final int VISIBLE_QUADS = 50;
	
	private short currentFloorNum;
	/**
	 * While this is null, getWidth and getHeight return -1 and getBackground returns a fixed
	 * colour.
	 */
	private FloorData currentFloor;
	
	public PolygonStyle[] polyStyles;
	public LineStyle[] lineStyles;
	public TextStyle[] textStyles;
	public ImageStyle[] imageStyles;
	/**
	 * Indexed by the numbers in HMiconimagename; an entry stays null when no .nmi file lists that
	 * image.
	 */
	public ImageInfo[] imageinfos;
	public GrafNode[] grafNodes;
	public Destination[] destinations;
	/**
	 * Holds two more slots than the strings file declares, and those last two stay null.
	 */
	public String[] strings;
	
	public String[] tags;
	/**
	 * One int array per tag entry, holding the 16-bit values read from the tags file,
	 * sign-extended through short.
	 */
	public int[][] tagdest;
	
	/**
	 * Indexed by the numbers in HMiconfilename; a slot is null if BitmapFactory could not decode
	 * that file.
	 */
	public Bitmap[] iconstexture=null;
	public int iconscnt=0;
	
	/**
	 * Map from file name to icon texture index, and from "file/image" key to imageinfos index,
	 * both numbered from 0 in first-seen order by readStyles.
	 */
	public HashMap<String, Integer> HMiconfilename=null;
	public HashMap<String, Integer> HMiconimagename=null;
	
	/**
	 * Map from stroke colour value to a dense index, built by GetHashmap2 after a successful Load.
	 */
	public HashMap<Integer, Integer> hashmap=null;
	/**
	 * Index of the destination findWay picked when called with end value 12345.
	 */
	public int restdest=0;
	
	public int magicsize=40;
	
//	Общий хэш мап номера в список символьных картинок
//	 Хэш мап имя файла + имя картинки -> номер картинки
	
	public MapData(){
		
	}	
	
	/**
	 * Numbers each distinct stroke value in first-seen order, polygon styles first (strokeNS,
	 * strokeS, strokeH) then line styles, and returns the count. For example, polygon strokes 5,
	 * 5, 7 and a line stroke 9 give 5→0, 7→1, 9→2 and return 3. The map must already exist, and
	 * values already present keep their number.
	 */
	private int GetHashmap2() {// раскладываем по номерам хранимые дескрипторы
		int k=0;
		for (PolygonStyle s: polyStyles){
			if (!hashmap.containsKey(new Integer(s.strokeNS))){
				hashmap.put(new Integer(s.strokeNS), new Integer(k++));
			}
			if (!hashmap.containsKey(new Integer(s.strokeS))){
				hashmap.put(new Integer(s.strokeS), new Integer(k++));
			}
			if (!hashmap.containsKey(new Integer(s.strokeH))){
				hashmap.put(new Integer(s.strokeH), new Integer(k++));
			}
		}
		for (LineStyle s: lineStyles){
			if (!hashmap.containsKey(new Integer(s.strokeNS_RGBA))){
				hashmap.put(new Integer(s.strokeNS_RGBA), new Integer(k++));
			}
		}
		return k;	
	}
		
	/**
	 * An IOException stops loading at the failing file. The message is printed, floors is left
	 * null and the stroke map is not built.
	 */
	public void Load(String rootFolderName, String dataFolderName) {
		// Cleared first so a failure part way never leaves floors from an earlier load.
		floors=null;
		try {
			readAllSharedData(rootFolderName, dataFolderName);
			// Levels come after the shared data, and floors load after the level list, since
			// loadFloor runs on the FloorData objects readLevels creates.
			readLevels(rootFolderName, dataFolderName);
			for (int i=0;i<floors.length;i++){
				floors[i].loadFloor(rootFolderName, dataFolderName);
			}
		} catch (IOException e) {
			System.out.println("mapdata.load  Could not open file " + e.getMessage());
			floors=null;
			return;
		}

		// A new map on each load, so stroke numbers never carry over from an earlier load.
		hashmap=new HashMap();
		GetHashmap2();
	}
	
	private void readLevels(String rootFolderName, String dataFolderName) throws IOException {
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+"/"+LEVEL_FILE_NAME);
		// The first int read from the raw stream sets the buffer size, and everything after it is
		// read through the buffer.
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		short size = DataReader.readShort(buf);
		floors = new FloorData[size];
		// Each level record holds a file name and a display name, then four shorts for type and
		// start x, y and zoom; each FloorData gets its index as its number.
		for (int i = 0; i < size; i++){
			floors[i] = new FloorData((short) i);
			floors[i].file_name = DataReader.readString(buf);
			floors[i].floor_name = DataReader.readString(buf);
			floors[i].floor_type = DataReader.readShort(buf);
			floors[i].start_x = DataReader.readShort(buf);
			floors[i].start_y = DataReader.readShort(buf);
			floors[i].start_zoom = DataReader.readShort(buf);
		}
		buf.close();
		fin.close();
	}
	
	public boolean setCurrentFloor(short currentFloorNum) {
		this.currentFloorNum = currentFloorNum;
		// Only the number is stored; currentFloor is not changed and the result is always false.
		return false;
	}
	
	public int getCurrentFloorNum() {
		return currentFloorNum;	
	}
	
	public int getWidth(){
		return (currentFloor!=null)?currentFloor.getWidth():-1;
	}
	
	public int getHeight(){
		return (currentFloor!=null)?currentFloor.getHeight():-1;
	}
	
	public int getBackground(){
		// Fallback colour used while no current floor is set.
		return (currentFloor!=null)?currentFloor.getBackground():0xFF849DAA;
	}
	
	public void readAllSharedData(String rootFolderName, String dataFolderName) throws IOException{
		// Order matters: categories index into destinations, and the loop below needs strings for
		// names and the cattype values set by readCategories.
		readStyles(rootFolderName, dataFolderName);
		readGraph(rootFolderName, dataFolderName);
		readStrings(rootFolderName, dataFolderName);
		readDestinations(rootFolderName, dataFolderName);
		readCategories(rootFolderName, dataFolderName);
		
		readCategoriesTree(rootFolderName, dataFolderName);
		readTagsNames(rootFolderName, dataFolderName);
		readTags(rootFolderName, dataFolderName);
		
		HashSet<String> col1h = new HashSet<String>();
		HashSet<String> col2h = new HashSet<String>();
		ArrayList<String> col1 = new ArrayList<String>();
		ArrayList<String> col2 = new ArrayList<String>();
		// Splits each name with cattype 106 into its first character and the rest; the sets drop
		// duplicates while the lists keep first-seen order until sorted. A name of length zero
		// makes substring throw.
		for (int i=0;i<destinations.length;i++){
			if (destinations[i].cattype==106){
				String bezn = strings[destinations[i].getNameId()];
				String col1s=bezn.substring(0, 1);
				String col2s=bezn.substring(1);
				if (!col1h.contains(col1s)){
					col1h.add(col1s);
					col1.add(col1s);
				}
				if (!col2h.contains(col2s)){
					col2h.add(col2s);
					col2.add(col2s);
				}
			}
		}
		// Shorter strings come first and equal lengths fall back to compareTo, so remainders "12"
		// and "3" sort as "3", "12".
		java.util.Collections.sort(col1,new Comparator<String>() {
			public int compare(String object1, String object2) {
				return (object1.length()<object2.length()) ? -1 : (object1.length()>object2.length()) ? 1 : (object1.compareTo(object2));
			}
		});
		java.util.Collections.sort(col2,new Comparator<String>() {
			public int compare(String object1, String object2) {
				return (object1.length()<object2.length()) ? -1 : (object1.length()>object2.length()) ? 1 : (object1.compareTo(object2));
			}
		});
		firstbar=new String[col1.size()];
		secondbar=new String[col2.size()];
		for (int i=0;i<col1.size();i++){
			firstbar[i]=col1.get(i);
		}
		for (int i=0;i<col2.size();i++){
			secondbar[i]=col2.get(i);
		}
	}
	
	public void readStyles(String rootFolderName, String dataFolderName) throws IOException{
		// Each reader adds a trailing slash so the file name can be appended directly.
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+STYLES_FILE_NAME);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		// The file has four sections in fixed order (polygon, line, text, image styles), each a
		// short count then records, with a block-end check from DataValidator between them.
		short size = DataReader.readShort(buf);
		this.polyStyles = new PolygonStyle[size];
		for (int i = 0; i < size; i++) {
			polyStyles[i] = PolygonStyle.read(buf);
		}
		DataValidator.validateBlockEnd(buf);
		size = DataReader.readShort(buf);
		lineStyles = new LineStyle[size];
		for (int i = 0; i < size; i++) {
			lineStyles[i] = LineStyle.read(buf);
		}
		DataValidator.validateBlockEnd(buf);
		size = DataReader.readShort(buf);
		textStyles = new TextStyle[size];
		for (int i = 0; i < size; i++) {
			textStyles[i] = TextStyle.read(buf);
		}
		DataValidator.validateBlockEnd(buf);
		size = DataReader.readShort(buf);
		HMiconfilename=new HashMap<String,Integer>();
		HMiconimagename=new HashMap<String,Integer>();
		int iconcnt=0;
		int iconimagecnt=0;
		imageStyles = new ImageStyle[size];
		// Each image style names three files and three images; new file names and new "file/image"
		// keys get the next number, so a file shared by many styles is loaded once.
		for (int i = 0; i < size; i++) {
			imageStyles[i] = ImageStyle.read(buf);
			
			if (!HMiconfilename.containsKey(imageStyles[i].NSfName)){
				HMiconfilename.put(imageStyles[i].NSfName, new Integer(iconcnt++));
			}
			if (!HMiconfilename.containsKey(imageStyles[i].SfName)){
				HMiconfilename.put(imageStyles[i].SfName, new Integer(iconcnt++));
			}
			if (!HMiconfilename.containsKey(imageStyles[i].HfName)){
				HMiconfilename.put(imageStyles[i].HfName, new Integer(iconcnt++));
			}

			if (!HMiconimagename.containsKey(imageStyles[i].NSfName+"/"+imageStyles[i].NSimName)){
				HMiconimagename.put(imageStyles[i].NSfName+"/"+imageStyles[i].NSimName, new Integer(iconimagecnt++));
			}
			if (!HMiconimagename.containsKey(imageStyles[i].SfName+"/"+imageStyles[i].SimName)){
				HMiconimagename.put(imageStyles[i].SfName+"/"+imageStyles[i].SimName, new Integer(iconimagecnt++));
			}
			if (!HMiconimagename.containsKey(imageStyles[i].HfName+"/"+imageStyles[i].HimName)){
				HMiconimagename.put(imageStyles[i].HfName+"/"+imageStyles[i].HimName, new Integer(iconimagecnt++));
			}
		}
		// Arrays are sized from the counts only after all styles are read, so every number handed
		// out has a slot.
		iconstexture=new Bitmap[iconcnt];
		imageinfos=new ImageInfo[iconimagecnt];
		iconscnt=iconcnt;
		// HashMap iteration order is not fixed, but each file lands at its own numbered slot. Each
		// file's .png gives the bitmap and its .nmi gives the image records.
		for (String iconfilename: HMiconfilename.keySet()){
			iconstexture[HMiconfilename.get(iconfilename)]=BitmapFactory.decodeFile(rootFolderName+dataFolderName+"/"+iconfilename+".png");
			loadImageInfo(rootFolderName, dataFolderName+"/"+iconfilename, iconfilename);
		}
		
		buf.close();
		fin.close();
	}

	public void readGraph(String rootFolderName, String dataFolderName) throws IOException{
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+GRAPH_FILE_NAME);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		short size = DataReader.readShort(buf);
		this.grafNodes = new GrafNode[size];
		// Logs the node count, then each node's floor, position, type and length as it is read.
		Log.d("MAPDATA","G SIZE: "+size);
		for (int i = 0; i < size; i++) {
			grafNodes[i] = GrafNode.read(buf);
			Log.d("MAPDATA",""+grafNodes[i].floor+" "+grafNodes[i].x+" "+grafNodes[i].y+" "+grafNodes[i].node_type+" "+grafNodes[i].getLength());
		}
		buf.close();
		fin.close();
	}
	
	private void loadImageInfo (String rootFolderName, String dataFolderName, String iconfilename) throws IOException{
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+ICON_FILE_EXTENSION);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		// A second int after the buffer size is read and ignored.
		DataReader.readInt(buf);
		short size2 = DataReader.readShort(buf);
		// Each entry is a name then an ImageInfo. The record is always read so the stream stays
		// aligned, but it is kept only if some style refers to that file and image.
		for (int i=0;i<size2;i++){
			String imagename = DataReader.readString(buf);
			Integer pos=HMiconimagename.get(iconfilename+"/"+imagename);
			ImageInfo ii = ImageInfo.read(buf);
			if (pos!=null) imageinfos[pos]=ii;
		}	
		buf.close();
		fin.close();
	}
	
	public void readStrings(String rootFolderName, String dataFolderName) throws IOException{
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+STRINGS_FILE_NAME);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		short size = DataReader.readShort(buf);
		this.strings = new String[size+2];
		for (int i = 0; i < size; i++) {
			strings[i] = DataReader.readString(buf);
		}
		buf.close();
		fin.close();
	}
	
	public void readDestinations(String rootFolderName, String dataFolderName) throws IOException{
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+DESTINATIONS_FILE_NAME);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		short size = DataReader.readShort(buf);
		this.destinations = new Destination[size];
		// Each destination is read with its own index.
		for (short i = 0; i < size; i++) {
			destinations[i] = Destination.read(i, buf);
		}
		buf.close();
		fin.close();
	}
	
	public void readCategories(String rootFolderName, String dataFolderName) throws IOException{
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+CATEGORIES_FILE_NAME);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		// Destinations must already be loaded, since they are passed to DestinationNode.read.
		this.rootNode = DestinationNode.read(this.destinations, buf);
		buf.close();
		fin.close();
		DestinationNode node = rootNode;
		if (node.getChilds()==null) return;
		// Walks only two levels below the root: each child's type becomes the cattype of every
		// destination named, through nameId, by that child's own children. A later category
		// overwrites an earlier one for the same destination.
		for (int i = 0; i < node.getChilds().length; i++) {
			DestinationNode childNode = node.getChilds()[i];
			//get category type
			if (childNode.getChilds()==null) continue;
			for (int j = 0; j < childNode.getChilds().length; j++) {
				DestinationNode fchildNode = childNode.getChilds()[j];
				destinations[fchildNode.nameId].cattype=childNode.type;
			}
		}
	}

	public void readCategoriesTree(String rootFolderName, String dataFolderName) throws IOException{
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+CATEGORIES_FILE_NAME_TREE);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		// Read the same way as the flat file; nothing in this class walks it.
		this.rootNode_tree = DestinationNode.read(this.destinations, buf);
		buf.close();
		fin.close();
	}
	
	public void readTagsNames(String rootFolderName, String dataFolderName) throws IOException{
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+TAGNAMES_FILE_NAME_TREE);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		short size = DataReader.readShort(buf);
		this.tags = new String[size];
		for (int i = 0; i < size; i++) {
			tags[i] = DataReader.readString(buf);
		}
		buf.close();
		fin.close();
	}
	
	public void readTags(String rootFolderName, String dataFolderName) throws IOException{
		byte ii[]=new byte[2];
		if (!dataFolderName.endsWith("/")) {
			dataFolderName = dataFolderName+"/";
		}
		
		final FileInputStream fin = new FileInputStream(rootFolderName+dataFolderName+TAGS_FILE_NAME_TREE);
		final BufferedInputStream buf = new BufferedInputStream(fin, DataReader.readInt(fin));
		
		// Counts and values are two bytes, high byte first, assembled by hand.
		buf.read(ii);
		short size = (short)(((ii[0] & 0x0ff)<<8) | ((ii[1] & 0x0ff)));
		
		this.tagdest = new int[size][];
		for (int i = 0; i < size; i++) {
			buf.read(ii);
			short size2 = (short)(((ii[0] & 0x0ff)<<8) | ((ii[1] & 0x0ff)));
			tagdest[i] = new int[size2];
			for (int j=0;j<size2;j++){
				buf.read(ii);
				// Cast to short before storing, so a value of 0x8000 or above becomes negative;
				// bytes FF FE give -2.
				tagdest[i][j] = (short)(((ii[0] & 0x0ff)<<8) | ((ii[1] & 0x0ff)));
			}
		}
		buf.close();
		fin.close();
	}

	/**
	 * Disposes each floor and drops floors, currentFloor, polygon, line and image styles and graph
	 * nodes; image styles get dispose before release. Text styles, strings, destinations, tags and
	 * icon bitmaps stay as they are.
	 */
	public void disposeShared() {
		if (floors != null) {
			for (int i = 0; i < floors.length; i++) {
				floors[i].dispose();
				floors[i] = null;
			}
			floors = null;
		}
		
		currentFloor = null;
		
		if (polyStyles != null) {
			for (int i = 0; i < polyStyles.length; i++) {
				polyStyles[i] = null;
			}
			polyStyles = null;
		}
		if (lineStyles != null) {
			for (int i = 0; i < lineStyles.length; i++) {
				lineStyles[i] = null;
			}
			lineStyles = null;
		}
		if (imageStyles != null) {
			for (int i = 0; i < imageStyles.length; i++) {
				imageStyles[i].dispose();
				imageStyles[i] = null;
			}
			imageStyles = null;
		}
		if (grafNodes != null) {
			for (int i = 0; i < grafNodes.length; i++) {
				grafNodes[i] = null;
			}
			grafNodes = null;
		}
	}

	/**
	 * Sets node num's key in q and sifts it up the min-heap. heap holds node ids by position and
	 * toheapptr maps each node id back to its position, so both are updated on every swap. The new
	 * key must not exceed the old one, or heap order breaks. The parent of position p is (p-1)/2,
	 * so 5 → 2.
	 */
	public void decreasekey(int q[],int toheapptr[],int heap[],int num, int newkey){
		q[num]=newkey;
		int pos= toheapptr[num];
		int newpos = (pos-1)/2;
		while ((pos>0)&&(q[heap[pos]]<q[heap[newpos]])){
			int t=heap[pos];
			heap[pos]=heap[newpos];
			heap[newpos]=t;
			toheapptr[heap[pos]]=pos;
			toheapptr[heap[newpos]]=newpos;
			pos=newpos;
			newpos=(newpos-1)/2;
		}
	}

	/**
	 * Sifts the node at position pos down within the first heapsize entries, swapping with the
	 * smaller child (2·pos+1 or 2·pos+2) while it is larger. Positions below heapsize/2 are
	 * exactly those with at least one child.
	 */
	public void movedown(int q[],int toheapptr[],int heap[],int pos, int heapsize){
		while (pos<heapsize/2){
			int minpos=2*pos+1;
			if ((minpos+1<heapsize)&&(q[heap[minpos+1]]<q[heap[minpos]])) minpos++;
			if (q[heap[pos]]>q[heap[minpos]]){
				int t=heap[pos];
				heap[pos]=heap[minpos];
				heap[minpos]=t;
				toheapptr[heap[pos]]=pos;
				toheapptr[heap[minpos]]=minpos;
				pos=minpos;
			}else
				break;
		}
	}

	/**
	 * Dijkstra from the start node of destination beg over grafNodes. It then walks predecessors
	 * back from the nearest node of destination end and drops interior nodes where the route runs
	 * straight. Every destination used needs at least one graph node, since graf_nodes[0] is read,
	 * and an end that cannot be reached throws.
	 */
	public int[] findWay(int beg, int end){
		Destination dfrom = this.destinations[beg];
		//поиск стартовой точки
		int st=-1;
		// A destination with more than one graph node starts at its main_node, otherwise at its
		// only node.
		if (dfrom.graf_nodes.length>1){
			st=dfrom.main_node;
		}else{
			st=dfrom.graf_nodes[0];
		}
		boolean u[]=new boolean[grafNodes.length]; 
		int p[]=new int[grafNodes.length]; 
		int q[]=new int[grafNodes.length]; 
		int toheapptr[]=new int[grafNodes.length]; 
		int heap[]=new int[grafNodes.length]; 

		int heapsize=grafNodes.length;
		for (int i=0;i<grafNodes.length;i++){
			// 9999999 marks a node as unreached, and every node starts in the heap at its own
			// position.
			q[i]=9999999;
			toheapptr[i]=i;
			heap[i]=i;
		}
		decreasekey( q, toheapptr, heap, st, 0);
		long tt1=System.currentTimeMillis();
		// -1 marks the root of the predecessor chain; both walks back below stop there.
		p[st]=-1;
		// Each pass removes the minimum by swapping it to the end of the live heap and sifting the
		// new root down, then relaxes its links. Exactly grafNodes.length passes empty the heap.
		// Unreached nodes are removed too, with key 9999999, and with non-negative lengths
		// relaxing from them changes nothing.
		for (int i=0;i<grafNodes.length;i++){
			//выборка вершины
			int v = heap[0];
			int t=heap[0];
			heap[0]=heap[heapsize-1];
			heap[heapsize-1]=t;
			toheapptr[heap[0]]=0;
			toheapptr[heap[heapsize-1]]=heapsize-1;
			heapsize--;
			movedown( q, toheapptr, heap, 0, heapsize);
			u[v]=true;
			for (int j=0;j<grafNodes[v].linked.length;j++){
				int to = grafNodes[v].linked[j];
				// A link improves a node's key only if the path through v is strictly shorter, so
				// on ties the first predecessor found is kept.
				if (q[to]>q[v]+grafNodes[v].linkLength[j]){
					decreasekey( q, toheapptr, heap, to, q[v]+grafNodes[v].linkLength[j]);
					p[to]=v;
				}
			}
		}
		long tt2=System.currentTimeMillis();
		Log.d("PERF",""+(tt2-tt1));

		
		//поиск конечной точки если рест то ресторан выбираем
		int ed = -1;
		// End value 12345 chooses, among destinations with cattype 103, the one whose start node
		// has the smallest distance, keeping the earlier index on ties, and stores the choice in
		// restdest.
		if (end==12345){
			int indx = -1;
			for (int i=0;i<destinations.length;i++){
				//ресторан
				if (destinations[i].cattype==103){
					int cs =0;
					if (destinations[i].graf_nodes.length>1){
						cs=destinations[i].main_node;
					}else{
						cs=destinations[i].graf_nodes[0];
					}
					int ls=0;
					if (indx!=-1){
						if (destinations[indx].graf_nodes.length>1){
							ls=destinations[indx].main_node;
						}else{
							ls=destinations[indx].graf_nodes[0];
						}
					}
					if ((indx==-1)||(q[ls]>q[cs])) indx=i;
				}
			}
			end=indx;
			this.restdest=end;
		}
		Destination dto = this.destinations[end];
		// The route ends at whichever of the end destination's graph nodes is nearest, the first
		// one on ties.
		for (int i=0;i<dto.graf_nodes.length;i++){
			if (ed==-1){
				ed=dto.graf_nodes[i];
			}else{
				if (q[dto.graf_nodes[i]]<q[ed]){
					ed=dto.graf_nodes[i];
				}
			}
		}
		// An unreached end has no predecessors to walk back through.
		if (q[ed]==9999999) throw new IllegalStateException("no way");
		// The first walk only counts steps from ed back to the first node that belongs to the
		// start destination (its graf_nodes or main_node) or to the chain root.
		int ws=ed;
		int wlen=0;
		while (p[ws]!=-1){
			boolean ok=false;
			for (int i=0;i<dfrom.graf_nodes.length;i++){
				if (dfrom.graf_nodes[i]==ws){
					ok=true;
					break;
				}else
				if (dfrom.main_node==ws){
					ok=true;
					break;
				}

			}
			if (ok) break;
			ws=p[ws];
			wlen++;
		}

		// The second walk fills ret from the back. A path st→a→b→ed gives three steps, length 4,
		// and ret = st, a, b, ed. Slot 0 is then set to st, so the route starts at the start node
		// even when the walk stopped at another node of the start destination.
		int ret[]=new int[wlen+1];
		ws=ed;
		int ii=ret.length;
		while (p[ws]!=-1){
			boolean ok=false;
			for (int i=0;i<dfrom.graf_nodes.length;i++){
				if (dfrom.graf_nodes[i]==ws){
					ok=true;
					break;
				}else
					if (dfrom.main_node==ws){
						ok=true;
						break;
					}

			}
			ret[ii-1]=ws;
			if (ok) break;
			ws=p[ws];
			ii--;
		}
		ret[0]=st;

		// Keeps the first and last nodes and drops interior ones where the route runs straight on.
		// From the last kept node, i advances while the turn at i is straight. It stops at the
		// first bend, or once it has advanced to the second-last position, and the node where it
		// stops is kept and becomes lastused.
		boolean need[]=new boolean[ret.length];
		need[0]=true;
		need[ret.length-1]=true;
		int lastused=0; 
		for (int i=1;i<ret.length-1;i++){
			//i - актуальная
			while (true){
				mPoint poif = new mPoint(grafNodes[ret[lastused]].x, grafNodes[ret[lastused]].y);
				mPoint pois = new mPoint(grafNodes[ret[i]].x, grafNodes[ret[i]].y);
				mPoint poit = new mPoint(grafNodes[ret[i+1]].x, grafNodes[ret[i+1]].y);
				// Coincident points give no direction, so such a node is skipped without a test.
				if (!poif.Equal(pois) && !poit.Equal(pois)){
					mVector vf = new mVector(pois,poif); 
					mVector vs = new mVector(poit,pois); 
					vf.Norm();vs.Norm();
					// After Norm, Scal compares the directions of the two segments meeting at i; a
					// result of 0.99 or more counts as straight.
					double sc = vf.Scal(vs);
					
					// A floor change on either segment forces 0.98, below the threshold, so nodes
					// where the floor changes are always kept.
					if ((grafNodes[ret[lastused]].floor!=grafNodes[ret[i]].floor)||(grafNodes[ret[i]].floor!=grafNodes[ret[i+1]].floor)){
						sc=0.98;
					}
					
					if (sc<0.99){
						break;
					}
				}
				i++;
				if (i>=ret.length-2){
					break;
				}
			}
			//в i -нужный сегмент
			need[i]=true;
			lastused=i;
		}
		
		// Counts the kept nodes, then copies them in route order.
		int k=0;
		for (int i=0;i<need.length;i++)
			if (need[i]) k++;
		int res[] =new int[k];
		k=0;
		for (int i=0;i<need.length;i++){
			if (need[i]) res[k++]=ret[i];
		}
		
		return res;
		
	}
	
}
