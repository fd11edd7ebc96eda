package net.sourceforge.bravazo.mobile;

import java.io.DataInputStream;
import java.io.IOException;

import net.sourceforge.bravazo.mobile.utils.Geographic;
import net.sourceforge.bravazo.mobile.utils.Normalizer;

/**
 * Implements search functionality.
 * <p>
 * Instances of this class are not thread safe. It treats the <code>results</code> array as a field of this class rather than typical method parameter/result.
 * <h3>Name&amp;type search</h3>
 * Name search in maps and type filtering is made using <code>find...</code> methods. Results of the search are placed in <code>this.results</code> array. Number of entries in
 * <code>this.results</code> is controlled by <code>FIND_MAX</code> constant.
 * 
 */
public class MapSearch {

    /**
     * Maximum number of points to return/remember.
     */
    public static final int FIND_MAX = 100;

    /**
     * The FOUND_ codes are compared only with each other and never used as file positions.
     */
    private static final int FOUND_NOTHING = -1;

    private static final int FOUND_LEAF = -2;

    private static final int FOUND_INTERNAL = -3;

    /**
     * Mask for highest (two-) bytes of in-file position (<code>inFilePos</code>).
     */
    private static final int INDEXPART_MASK                          = 0xFFFF0000;
    
    /**
     * Number of address line bits to shift to obtain index address.
     */
    private static final int INDEXPART_BITS                          = 16;

    /**
     * Special-purpose (delimiter) character code used in <code>this.results</code> list.
     */
    public static final char SPEC_CHAR = '\r';
    
    /**
     * Space character.
     */
    public static final char SPACE = ' ';
    
    /**
     * Singleton instance of search.
     */
    private static MapSearch instance;

    private int mapId;

    /**
     * Bitmask specifying which indexes are present for the current map.
     */
    private int mapValidIndexes;

    /**
     * Highest index number present for the current map.
     */
    private byte mapHighestIndex;

    /**
     * Horizontal size of top index squares in current map.
     */
    private int mapRectSizeX;

    /**
     * Vertical size of top index squares in current map.
     */
    private int mapRectSizeY;

    /**
     * West map boundary.
     */
    private int mapBoundWest;

    /**
     * South map boundary.
     */
    private int mapBoundSouth;

    /**
     * <code>MapObject</code> list containing results of search.
     */
    public MapObject[] results;

    /**
     * Number of valid entries in result list.
     */
    public int validResults = -1;

    /**
     * Indicates whether search results exceeded list length (whether additional objects were found but not added to results).
     */
    private boolean resultsOverflow;

    /**
     * Offsets of subtrees for BFS.
     */
    private int[] subtreeOffsets;

    /**
     * Prefixes (edge labels) of subtrees for BFS.
     */
    private String[] subtreePrefixes;

    /**
     * Valid subtree array entries for BFS.
     */
    private int validSubtrees;

    /**
     * BFS array head position.
     */
    private int subtreeBegin;

    /**
     * Index number currently browsed.
     */
    private byte inIndexNo;

    /**
     * Stream open on file being currently browsed.
     */
    private DataInputStream inFile;

    /**
     * Number of bytes read (and skipped) from beginning of current index file. Position 65536*x+y refers to position y in index part file x.
     */
    private int inFilePos = -1;

    /**
     * No public constructor.
     */
    private MapSearch() {
        inIndexNo = -1;
    }

    /**
     * Lazily created and unsynchronized, consistent with the class not being thread safe.
     */
    public static MapSearch getInstance() {
        if (instance == null) {
            instance = new MapSearch();
        }
        return instance;
    }

    /**
     * Searches by name, stores search state and results in class fields. The state can be disposed of using <code>clearSearch()</code> method.
     * 
     * @param mapIds
     *            map identifiers.
     * @param prefix
     *            searched term in simple native (non-normalized) form.
     * @return <code>FIND_MAX + 1</code> indicating that number of search results exceeded maximum value (<code>FIND_MAX</code>),
     *         <p>
     *         or number of results found.
     */
    public int findByName(int[] mapIds, String prefix) throws StorageSystemException {
        return findByNameAndType(mapIds, prefix, null);
    }

    /**
     * Searches by name and type, stores search state and results in class fields. The state can be disposed of using <code>clearSearch()</code> method.
     * 
     * @param mapIds
     *            map identifiers.
     * @param prefix
     *            searched term in simple native (non-normalized) form.
     * @param typesMask
     *            boolean array describing which indexes are wanted (<code>null</code> for all). Search will be made only in indexes marked <code>true</code>.
     * @return <code>FIND_MAX + 1</code> indicating that number of search results exceeded maximum value (<code>FIND_MAX</code>),
     *         <p>
     *         or number of results found.
     */
    public int findByNameAndType(int[] mapIds, String prefix, boolean[] typesMask) throws StorageSystemException {
        initSearch();

        prefix = Normalizer.normalize(prefix);
        
        try {
            
            for (int map = 0; map < mapIds.length; map++) {
                
                this.initForMap(mapIds[map]);
                
                // For all indexes
                for (byte curIndex = 0; curIndex <= mapHighestIndex && (typesMask == null || curIndex < typesMask.length); curIndex++) {
                    // Set before getTreeTop, because inFileMove opens streams of this index
                    // number.
                    inIndexNo = curIndex;

                    // Test if index is present
                    if (((mapValidIndexes >> curIndex) & 1) != 0) {

                        // Test if this index type is wanted
                        if (typesMask == null || typesMask[curIndex]) {
                            
                            // For FOUND_INTERNAL the cursor now points at the node for the whole
                            // prefix; browseSubtrees starts from that position.
                            int treeTop = getTreeTop(prefix);
                            
                            if (treeTop != FOUND_NOTHING && treeTop != FOUND_LEAF) {

                                // Find other points using BFS algorithm
                                browseSubtrees(prefix);
                                
                                // we don't need file any more
                                inFile.close();
                                // Clearing the stream forces the next inFileMove to reopen. After
                                // FOUND_LEAF or FOUND_NOTHING the stream stays open until the next
                                // move replaces it.
                                inFile = null;
                            }
                        }
                    }
                }
            }
            
            normalizeResults();
            
            // validResults is at most FIND_MAX, so FIND_MAX + 1 can only mean overflow.
            return resultsOverflow ? FIND_MAX + 1 : validResults;
            
        } catch (IOException e) {
            e.printStackTrace();
            // Any read failure in any map ends the whole search; results gathered so far stay in
            // the fields.
            throw new StorageSystemException(StorageSystemException.READ_ERROR);
        }
    }

    /**
     * Search the maps for given object types near specified point and fill <code>results</code> with it.
     * <p>
     * Usually this method is called to find <code>FIND_MAX</code> objects near some object returned by basic search and the user wants to find something near.
     * Characteristics:
     * <ul/>
     * <li> only one type-restrictions array for whole search
     * 
     * @param mapIds
     * @param coordX
     * @param coordY
     * @param maxDistance
     * @param typesMask
     */
    public int findByTypeAndLocation(int mapIds[], int coordX, int coordY, int maxDistance, boolean[] typesMask) throws StorageSystemException {
        initSearch();
        
        for (int map = 0; map < mapIds.length; map++) {
        
            // Rings grow one square at a time. Ring L is scanned while max(size) * L is below
            // maxDistance; with distance 1200 and size 500, rings 0, 1 and 2 are scanned.
            int distanceLevel = 0;
            boolean tooFar = false;
            
            this.initForMap(mapIds[map]);
            
            // Find square containing given point (coordX, coordY)
            int squareX = mapBoundWest + ((coordX - mapBoundWest) / mapRectSizeX) * mapRectSizeX;
            // This snaps the point to the origin of its top-level square. For example west 1000,
            // size 500 and x 2300 give 1000 + 2 * 500 = 2000.
            int squareY = mapBoundSouth + ((coordY - mapBoundSouth) / mapRectSizeY) * mapRectSizeY;
    
            // Outward rings loop
            for (int n = maxDistance; n > Math.max(mapRectSizeX, mapRectSizeY) * distanceLevel && !resultsOverflow; distanceLevel++) {
    
                // Square side
                for (int swY = -distanceLevel; swY <= distanceLevel; swY++) {
                    // Only the border cells of the (2L+1) x (2L+1) block are taken, so each square
                    // is visited in exactly one ring.
                    for (int swX = -distanceLevel; swX <= distanceLevel; swX++) {
                        int nearestX;
                        int nearestY;
    
                        // Choose only square's border
                        if (swX == distanceLevel || swY == distanceLevel || swX == -distanceLevel || swY == -distanceLevel) {
    
                            // Find the nearest possible point from current ring
                            nearestX = squareX + mapRectSizeX * swX;
                            nearestY = squareY + mapRectSizeY * swY;
                            // For a square west of the point the nearest x is its east edge
                            // (origin + size); for one east of it, its origin. In the point's own
                            // column the point's own x is used.
                            if (swX < 0) nearestX += mapRectSizeX; else if (swX == 0) nearestX = coordX;
                            if (swY < 0) nearestY += mapRectSizeY; else if (swY == 0) nearestY = coordY;
    
                            // Skip the square if even its nearest possible point is too far
                            if (Geographic.distance(coordX, coordY, nearestX, nearestY) <= maxDistance) {
                                // The same scan stops at the first ring where results overflow.
                                browseMapObjects(squareX + mapRectSizeX * swX, squareY + mapRectSizeY * swY, coordX, coordY, maxDistance, typesMask);
                            }
                        }
                    }
                }
            }            
        }

        // Upper case
        for (int i = 0; i < validResults; i++) {
            // Location results are uppercased here, since normalizeResults is not applied to them.
            results[i].name = results[i].name.toUpperCase();
        }

        return resultsOverflow ? FIND_MAX + 1 : validResults;
    }

    /**
     * Clear all search state variables and free memory allocated for them.
     */
    public void clearSearch() {
        // -1 marks "no search done", the same value as the field's initial value.
        validResults = -1;
        validSubtrees = -1;
        resultsOverflow = false;
        results = null;
        subtreeOffsets = null;
        subtreePrefixes = null;
        System.gc();
    }

    /**
     * Descends the trie along the given prefix.
     * 
     * @param prefix
     * @return <code>FOUND_NOTHING</code> if nothing matches, <code>FOUND_LEAF</code> if a single matching leaf was added to results, <code>FOUND_INTERNAL</code> if
     *         <code>inFile</code> is positioned at the internal node matching the whole prefix.
     * @throws StorageSystemException
     * @throws IOException
     */
    private int getTreeTop(String prefix) throws StorageSystemException, IOException {

        StorageSystem.getInstance();

        int depth = 0;
        
        short childrenInternal = 0, childrenLeaf = 0;
        
        int childrenLeafOffset = -1;
        
        int childInternalOffset = -1;
        
        inFileMove(0);

        // Zero length prefix accepted for internal root search
        for (; depth < prefix.length(); depth++) {
        
            final char prefixContChar = prefix.charAt(depth);
            boolean deeper = false;

            // Read unsigned byte
            byte inUByte = inFile.readByte();
            
            // Node reference type
            childrenInternal = (short) ((1 & (inUByte >>> 7)) << 7 | (inUByte & 0x7F));
            
            // Leaf reference type
            inUByte = inFile.readByte();
            childrenLeaf = (short) ((1 & (inUByte >>> 7)) << 7 | (inUByte & 0x7F));

            childrenLeafOffset = inFile.readInt();
            // A node header is two count bytes plus the int leaf offset, 6 bytes. inFilePos must
            // follow every read exactly, or later moves skip to the wrong place.
            inFilePos += 6;

            for (short i = 0; i < childrenInternal; i++) {
                
                // Read edge label character
                final char curContChar = inFile.readChar();
                childInternalOffset = inFile.readInt();
                // Each internal edge is a char plus an int offset, 6 bytes.
                inFilePos += 6;
                
                if (curContChar == prefixContChar) {
                    // Move deeper
                    inFileMove(childInternalOffset);
                    
                    deeper = true;
                    break;
                    
                } else if (curContChar > prefixContChar) {
                    // Edges are stored in ascending character order, so no later edge can match.
                    break;
                }
            }
            
            if (!deeper) {
                break;
            }
        }

        // The loop stopped early, so the prefix ends inside an edge or a leaf. The cursor still
        // belongs to the last node reached, whose leaves may hold the rest of the prefix.
        if (depth < prefix.length()) {
            /* Going deeper was impossible. Search for an object with identical prefix.
             * inFile still is related to lastly interpreted node.
             */

            if (childrenLeaf > 0) {
                // Interpret all available children
                inFileMove(childrenLeafOffset);
                short i = 0;
                while (i < childrenLeaf) {
                    String rest = inFileReadUTF();
                    final byte dataType = inFile.readByte();
                    final short objType = inFile.readShort();
                    final int coordX = inFile.readInt();
                    final int coordY = inFile.readInt();
                    // A leaf is a UTF name rest, a byte, a short and two ints; 11 bytes follow the
                    // string.
                    inFilePos += 11;

                    if (rest.length() >= prefix.length() - depth
                            && rest.substring(0, prefix.length() - depth).compareTo(prefix.substring(depth)) == 0) {
                        // Only the first matching leaf is added. The match requires rest to be at
                        // least as long as the unmatched part of the prefix, which also keeps the
                        // substring in range.
                        addResult(prefix.substring(0, depth), rest, dataType, objType, coordX, coordY);
                        return FOUND_LEAF;
                    }
                    
                    i++;
                }
            }
            
            // Object not found
            return FOUND_NOTHING;
        }

        // Reached when every prefix character was matched along internal edges, including an empty
        // prefix, which stays at the root at position 0.
        return FOUND_INTERNAL;
    }

    /**
     * Moves <code>inFile</code> cursor to given address. Useful when address doesn't follow current location.
     * 
     * @param targetPos
     */
    private void inFileMove(int targetPos) throws StorageSystemException, IOException {

        StorageSystem ss = StorageSystem.getInstance();

        // Check if the position is ahead in the current index file part
        if ((targetPos & INDEXPART_MASK) == (inFilePos & INDEXPART_MASK) && inFilePos < targetPos) {
            
            inFile.skip(targetPos - inFilePos);
            inFilePos = targetPos;

        } else {

            if (inFile != null) {
                inFile.close();
                inFile = null;
            }

            // Index parts are separate streams, so a target in another part, or behind the cursor,
            // reopens the part numbered by the upper 16 bits. For example 0x00020010 opens part 2
            // and skips 16 bytes.
            inFile = new DataInputStream(ss.getRawMapIndex(mapId, inIndexNo, targetPos >> INDEXPART_BITS));
            inFile.skip(targetPos & ~INDEXPART_MASK);
            inFilePos = targetPos;
        }
    }

    /**
     * Browses the trie breadth-first from the current position and adds found leaves to results.
     * 
     * @param prefix
     *            the prefix leading to the current position
     */
    private void browseSubtrees(String prefix) throws IOException, StorageSystemException {

        subtreeBegin = 0;
        validSubtrees = 1;
        // The queue starts with the single node getTreeTop left the cursor on. Its relative prefix
        // is empty.
        subtreeOffsets[0] = inFilePos;
        subtreePrefixes[0] = "";

        while (validSubtrees > 0) {
            
            // Get an address for next tree
            inFileMove(subtreeOffsets[subtreeBegin]);
            // The queue is circular with FIND_MAX slots. subtreeBegin is the head, and entries sit
            // at (subtreeBegin + k) % FIND_MAX for k below validSubtrees.
            String currentSubtree = subtreePrefixes[subtreeBegin];

            // Head and size will have next values
            subtreeBegin = (subtreeBegin + 1) % FIND_MAX;
            validSubtrees--;

            // Read children count
            byte inUByte = inFile.readByte(); // Node reference type
            // The byte is sign-extended when promoted to int; the top bit is masked back in so
            // counts range from 0 to 255. For example byte 0x81 gives 128 | 1 = 129.
            short internals = (short) ((1 & (inUByte >>> 7)) << 7 | (inUByte & 0x7F));
            inUByte = inFile.readByte(); // Leaf reference type
            short leaves = (short) ((1 & (inUByte >>> 7)) << 7 | (inUByte & 0x7F));
            inFile.readInt();
            inFilePos += 6;

            // Explore next trees if available
            for (int i = 0; i < internals; i++) {

                // Get prefixes and destination addresses
                char nextChar = inFile.readChar();
                int internalOffset = inFile.readInt();
                inFilePos += 6;

                // Once results are full, names are bounded by the last (greatest) result. Queued
                // subtrees whose relative prefix sorts above the last result's suffix are dropped.
                if (validResults == FIND_MAX) {
                    
                    // Subtrees with prefix greater than the last result cannot contribute any more
                    String highestAllowed = results[FIND_MAX - 1].name.substring(prefix.length());
                    int removed = 0;
                    
                    // Delete entries from subtree array
                    for (int j = subtreeBegin; j < subtreeBegin + validSubtrees - removed; j++) {
                        // This compacts in place: j is the destination, j + removed the source,
                        // and the loop bound shrinks by one for each entry dropped.
                        if (subtreePrefixes[(j + removed) % FIND_MAX].compareTo(highestAllowed) > 0) {
                            removed++;
                        }
                        subtreeOffsets[j % FIND_MAX] = subtreeOffsets[(j + removed) % FIND_MAX];
                        subtreePrefixes[j % FIND_MAX] = subtreePrefixes[(j + removed) % FIND_MAX];
                    }
                    validSubtrees -= removed;
                }

                // If we have maximum number of subtrees we can cut out the greatest one
                if (validSubtrees == FIND_MAX) {

                    // This scans all FIND_MAX slots. That is valid only here, where the queue is
                    // full and every slot holds an entry.
                    int greatestPos = findGreatestString();
                    
                    // If greatest is greater than our, then shift them. Else skip the new subtree
                    if (subtreePrefixes[greatestPos].compareTo(currentSubtree + nextChar) > 0) {
                        // The greatest entry is discarded by shifting the following entries down
                        // one slot, which makes room for the new edge. A slot below the head is
                        // counted one lap on, so only the entries after it move.
                        for (int j = greatestPos + (greatestPos < subtreeBegin ? FIND_MAX : 0); j < subtreeBegin + validSubtrees; j++) {
                            subtreePrefixes[j % FIND_MAX] = subtreePrefixes[(j + 1) % FIND_MAX];
                            subtreeOffsets[j % FIND_MAX] = subtreeOffsets[(j + 1) % FIND_MAX];
                        }
                        validSubtrees--;
                    } else {
                        // The new subtree sorts at or above every queued one, so it is not queued.
                        continue;
                    }
                }

                // The new edge goes at the tail slot. Its prefix is relative to the search prefix,
                // as leaves below are named prefix + subtree prefix + rest.
                subtreeOffsets[(subtreeBegin + validSubtrees) % FIND_MAX] = internalOffset;
                subtreePrefixes[(subtreeBegin + validSubtrees) % FIND_MAX] = currentSubtree + nextChar;
                validSubtrees++;
            }

            // Browse all leaf names
            for (int i = 0; i < leaves; i++) {
                final String rest = inFileReadUTF();
                final byte dataType = inFile.readByte();
                final short objType = inFile.readShort();
                final int coordX = inFile.readInt();
                final int coordY = inFile.readInt();
                inFilePos += 11;

                addResult(prefix + currentSubtree, rest, dataType, objType, coordX, coordY);
            }
        }
    }

    /**
     * Wrapping method used to track <code>inFilePos</code> value.
     */
    private String inFileReadUTF() throws IOException {
        
        // The bytes consumed are measured as the drop in available(). The fallback counts
        // readUTF's 2-byte length header plus the encoded bytes, so "abc" adds 5.
        int avail = inFile.available();
        String str = inFile.readUTF();
        
        if (avail != -1) {
            inFilePos += avail - inFile.available();
        } else {
            inFilePos += 2 + str.getBytes("UTF8").length;
        }
        return str;
    }

    /**
     * Basic method to add an object to results list. It maintains ordering by name and replaces the last (greatest) entry in case of overflow. Proper positioning of
     * inserted objects is done by sinking them towards the beginning of the list.
     * 
     * @param prefix
     * @param rest
     * @param dataType
     * @param objType
     * @param coordX
     * @param coordY
     */
    private void addResult(String prefix, String rest, byte dataType, short objType, int coordX, int coordY) {
        int comparePos;

        // List is full: replace the last result if the new one is smaller
        if (validResults == FIND_MAX) {
            
            // Results stay sorted ascending by name. When the list is full, a name not below the
            // last entry is discarded, and the results have overflowed.
            if ((prefix + rest).compareTo(results[FIND_MAX - 1].name) >= 0) {
                resultsOverflow = true;
                return;
            } else {

                // Put attributes in last cell of <code>results</code> array
                results[FIND_MAX - 1].name = prefix + rest;
                results[FIND_MAX - 1].dataType = dataType;
                results[FIND_MAX - 1].objectType = objType;
                results[FIND_MAX - 1].labelX = coordX;
                results[FIND_MAX - 1].labelY = coordY;
                results[FIND_MAX - 1].points = 0;

                // Overwriting the last entry means a previously found object is lost, so the count
                // is reported as FIND_MAX + 1.
                resultsOverflow = true;
                
                // Trigger the comparison with upper-neighbour
                comparePos = FIND_MAX - 1;
            }
            
        } else {
            
            // Allocate cell for a new object
            if (results[validResults] == null) {
                // MapObject cells are kept between searches, because initSearch only resets
                // counters, so existing cells are reused.
                results[validResults] = new MapObject();
            }

            // Put attributes in free cell
            results[validResults].name = prefix + rest;
            results[validResults].dataType = dataType;
            results[validResults].objectType = objType;
            results[validResults].labelX = coordX;
            results[validResults].labelY = coordY;
            results[validResults].points = 0;

            // The new entry sinks towards the start by swapping with larger neighbours, one
            // insertion-sort step per call.
            comparePos = validResults++;
        }

        // Swap with upper-neighbour cell as long as it has greater name.
        while (comparePos > 0 && results[comparePos].name.compareTo(results[comparePos - 1].name) < 0) {

            // Swap
            MapObject temp = results[comparePos];
            results[comparePos] = results[comparePos - 1];
            results[comparePos - 1] = temp;
            comparePos--;
        }
    }

    /**
     * Reverse prefixes from potential article.
     */
    private void normalizeResults() {
        // Reverse prefixes: move the part before <code>SPEC_CHAR</code> back to the end, separated by a space
        for (int i = 0; i < validResults; i++) {
            
            int endPos;
            
            if ((endPos = results[i].name.indexOf(SPEC_CHAR)) != -1) {
                
                // A name stored as "A\rB" becomes "B A": the part after SPEC_CHAR is moved to the
                // front, with a space before the old leading part.
                results[i].name = results[i].name.substring(endPos + 1) + SPACE + results[i].name.substring(0, endPos);
            }
        }
    }

    /**
     * Simple linear search for highest string in <code>subtreePrefixes</code>.
     * 
     * @return position in <code>subtreePrefixes</code> of string that is greatest in the collection when compared using <code>String.compareTo()</code>.
     */
    private int findGreatestString() {
        String greatest = subtreePrefixes[0];
        int pos = 0;
        for (int i = 0; i < FIND_MAX; i++) {
            if (greatest.compareTo(subtreePrefixes[i]) < 0) {
                pos = i;
                greatest = subtreePrefixes[i];
            }
        }
        return pos;
    }

    /**
     * Browses objects of one map square and adds those within distance and of wanted types to <code>results</code>, keeping the array sorted by distance to
     * (coordX, coordY).
     * 
     * @param mapX
     * @param mapY
     * @param coordX
     * @param coordY
     * @param maxDistance
     * @param typesMask
     */
    private void browseMapObjects(int mapX, int mapY, int coordX, int coordY, int maxDistance, boolean[] typesMask) {
        StorageSystem ss = null;
        ObjectTypes ot = ObjectTypes.getInstance();
        int handle = -1;

        try {
            ss = StorageSystem.getInstance();
            handle = ss.openMapData(mapId, 0, mapX, mapY);
        } catch (StorageSystemException e) {
            // A square that cannot be opened is skipped. Returning here also avoids closing handle
            // -1 in the finally block.
            return;
        }

        try {
            MapObject mo = new MapObject();
            // Every object of the square is compared, also after an entry has been displaced; the
            // rings stop after the ring where results overflowed.
            while (ss.getMapData(handle, mo)) {
                
                // Check for appropriate distance
                if (mo.dataType == 1) {
                    if (Geographic.distance(coordX, coordY, mo.labelX, mo.labelY) < maxDistance) {
                        
                        // Check for appropriate object type
                        if (ot.testGroups(mo.objectType, typesMask)) {

                            int comparePos;
                            MapObject temp;
                            
                            // Shift result in results array
                            if (validResults == FIND_MAX) {
                                
                                // Compare last result and new object
                                if (Geographic.distance(coordX, coordY, mo.labelX, mo.labelY) < Geographic.distance(coordX, coordY, results[FIND_MAX - 1].labelX,
                                        results[FIND_MAX - 1].labelY)) {
                                    
                                    // Swap object with the last result and proceed comparing
                                    temp = results[FIND_MAX - 1];
                                    // The displaced object becomes the read buffer for the next
                                    // record, so no new object is allocated per record.
                                    results[FIND_MAX - 1] = mo;
                                    mo = temp;

                                    // The new object is nearer than the farthest result. If it is
                                    // not, it is skipped and the next object of this square read.
                                    resultsOverflow = true;
                                    comparePos = FIND_MAX - 1;
                                    
                                } else {
                                    
                                    // New object is not nearer than the farthest result
                                    continue;
                                }
                                
                            } else {
                                
                                // Allocate cell for a new object (only in case of normal result list has room)
                                if (results[validResults] == null) {
                                    results[validResults] = new MapObject();
                                }

                                // Swap current object with the free cell and proceed comparing
                                temp = results[validResults];
                                // The cell previously held in results is taken as the next read
                                // buffer.
                                results[validResults] = mo;
                                mo = temp;
                                comparePos = validResults++;
                            }

                            while (comparePos > 0
                                    && Geographic.distance(coordX, coordY, results[comparePos].labelX, results[comparePos].labelY) < Geographic.distance(coordX, coordY,
                                            results[comparePos - 1].labelX, results[comparePos - 1].labelY)) {
                                
                                // Swap
                                temp = results[comparePos];
                                results[comparePos] = results[comparePos - 1];
                                results[comparePos - 1] = temp;
                                comparePos--;
                            }
                        }
                    }
                }
            }
        } catch (StorageSystemException e) {
            // Stop browsing this square
        } finally {
            // The handle is closed on normal end, on overflow, on the early return, and on a read
            // error.
            ss.closeMapData(handle);
        }
    }

    private void initForMap(int mapId) throws StorageSystemException {
        
        this.mapId = mapId;
        StorageSystem ss = StorageSystem.getInstance();
        MapInformation mi = ss.getMapInformation(this.mapId);
        this.mapValidIndexes = mi.indexesPresent;
        
        // Update valid indexes variables
        for (byte i = 0; i < StorageSystem.MAX_INDEX; i++) {
            if (((1 << i) & mapValidIndexes) != 0) {
                // The highest set bit wins, so a mask of 0b1011 gives 3. With no bit set, the
                // value left from the previous map stays.
                this.mapHighestIndex = i;
            }
        }
        
        // Only the top-level (index 0) square sizes are used for the location grid.
        this.mapRectSizeX = mi.rectangleSizesX[0];
        this.mapRectSizeY = mi.rectangleSizesY[0];
        this.mapBoundSouth = mi.boundSouth;
        this.mapBoundWest = mi.boundWest;
    }

    private void initSearch() {
        // Arrays are allocated once and reused by later searches until clearSearch releases them.
        if (results == null)
            results = new MapObject[FIND_MAX];
        if (subtreeOffsets == null)
            subtreeOffsets = new int[FIND_MAX];
        if (subtreePrefixes == null)
            subtreePrefixes = new String[FIND_MAX];
        resultsOverflow = false;
        validResults = 0;
        validSubtrees = 0;
    }
}
