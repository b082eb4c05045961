/*
 * Builds a cumulative distribution from integer samples or a value-to-frequency map: keys holds
 * the distinct values in ascending order, and counts holds the running total of frequencies up to
 * and including each key. Lookups binary-search either array to find the entry at, above or below
 * a key or cumulative count. toXML packs the pairs into deflated Base64 text inside a histogram
 * element.
 */
package cps.util;

import cps.tact.Tact;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 分布表を表す。
 * 包括的な累積密度を表す。
 */
public class Histogram 
    implements Comparable<Histogram> {
    
    /**
     * getIndex, findByKey and findByCount binary-search these arrays, so keys must stay ascending
     * and counts nondecreasing, including after calls to set.
     */
    private int[] keys;
    private int[] counts;

    public Histogram(TreeMap<Integer,Integer> map) {

	keys = new int[map.size()];
	counts = new int[map.size()];
	// sum accumulates, so the map {1:2, 3:2, 5:2} gives keys [1,3,5] and counts [2,4,6].
	int i=0, sum=0;
	for (Map.Entry<Integer,Integer> e : map.entrySet()) {
	    keys[i] = e.getKey();
	    sum += e.getValue();
	    counts[i++] = sum;
	}
    }

    /*
      keyの配列を辞書順で比較し、等しければcountの配列を辞書順で比較する。
    */
    public int compareTo(Histogram other) {

	Tact.log("hist size %d %d", keys.length, other.keys.length);
	
	int result = Arrays.compare(keys, other.keys);
	if (result != 0)
	    return result;
	else
	    return Arrays.compare(counts, other.counts);
	    

    }

    /**
     * Counts how often each value occurs in data[offset] through data[offset+count-1], so every
     * frequency is at least 1.
     */
    private static TreeMap<Integer,Integer> createTreeMap(int[] data, int offset, int count) {
	
	TreeMap<Integer,Integer> map = new TreeMap<>();
	for (int i=0; i<count; i++) {
	    int val = data[offset+i];
	    int num = map.containsKey(val) ? map.get(val)+1 : 1;
	    map.put(val, num);
	}
	return map;
    }
    /**
     * to is exclusive; from == to gives an empty histogram, and minKey, maxKey and their count
     * versions then throw.
     */
    public Histogram(int[] data, int from, int to) {
	this(createTreeMap(data, from, to - from));
    }

    public int minKey() {
	return keys[0];
    }

    public int minCount() {
	return counts[0];
    }

    public int maxKey() {
	return keys[keys.length-1];
    }
    public int maxCount() {
	return counts[counts.length-1];
    }

    public int getKey(int idx) {
	return keys[idx];
    }
	
    public int getCount(int idx) {
	return counts[idx];
    }

    public void set(int idx, int key, int count) {
	keys[idx] = key;
	counts[idx] = count;
    }
    public int set(int idx, int count) {
	counts[idx] = count;
	return count;
    }

    /**
     * When key is absent, the result is the negative value from Arrays.binarySearch.
     */
    public int getIndex(int key) {

	return Arrays.binarySearch(keys, key);
    }

    public int size() {
	return keys.length;
    }

    public int findByKey(int key, boolean higher) {
	// return the element whose key is equal or higher(high==true) or lower(high=false) to @key.
	int idx = Arrays.binarySearch(keys, key);
	if (idx < 0) {
	    // With keys [1,3,5] and key 4, binarySearch returns -3, so higher gives 2 (key 5) and
	    // lower gives 1 (key 3); key 6 with higher gives 3, past the end, which becomes -1, and
	    // key 0 with lower gives -1 directly.
	    idx = -idx - (higher ? 1 : 2);

	    // no higher element
	    if (idx >= size())
		idx = -1;
	}
	return idx;
    }

    /**
     * Searches by cumulative total: with counts [2,4,6], count 3 gives index 1 with higher and
     * index 0 with lower.
     */
    public int findByCount(int count, boolean higher)  {
	// return the element whose count is equal or higher(high==true) or lower(high=false) to @count.
	int idx = Arrays.binarySearch(counts, count);
	if (idx < 0) {
	    idx = -idx - (higher ? 1 : 2);

	    // no higher element
	    if (idx >= size())
		idx = -1;
	}
	return idx;
    }
    
    // 表表示
    public String toString() {
	Text buf = new Text();
	buf.insert("[");
	for (int i=0; i<size(); i++) {
	    if (i > 0)
		buf.insert("\n ");
	    buf.printf("[%d %d]", keys[i], counts[i]);
	}
	buf.insert("]");
	return buf.toString();
    }

    // ヒストグラムをXMLエレメントに変換する。
    // ヒストグラム（つまりkey countの対の配列）をintの配列として、
    // それをlittle endianとしてバイト列に変換して、deflateアルゴリズムで圧縮して
    // BASE64エンコードする。
    public Element toXML(Document document) {

	// Each entry takes 8 bytes, the key and then the count, low byte first; key 1 fills its first
	// four bytes with 01 00 00 00.
	byte[] bytes = new byte[4 * size()*2];
	
	for (int i=0; i<size(); i++) {

	    // key
	    int v = keys[i];
	    for (int j=0; j<4; j++) {
		bytes[i*8+j] = (byte)(v & 0xFF);
		v >>= 8;
	    }

	    // count.
	    v = counts[i];
	    for (int j=0; j<4; j++) {
		bytes[i*8+4+j] = (byte)(v & 0xFF);
		v >>= 8;
	    }
	}

	// deflate and encode.
	Deflater compresser = new Deflater();
	compresser.setInput(bytes);
	compresser.finish();
	byte[] output = new byte[Math.max(bytes.length, 64)];
	ByteArrayOutputStream os = new ByteArrayOutputStream(bytes.length);
	// deflate is called until finished(), because a single call may fill output without emitting
	// all compressed data.
	while (!compresser.finished()) {
	    int len = compresser.deflate(output);
	    os.write(output, 0, len);
	}
	compresser.end();

	// Base64
	byte[] separator = {10}; // separate length of 72chars of base64 string.
	// The MIME encoder splits the Base64 text into lines of at most 72 characters joined by a bare
	// LF.
	String str = Base64.getMimeEncoder(72, separator).encodeToString(os.toByteArray());

	Element elm = document.createElement("histogram");
	elm.appendChild(document.createTextNode(str));
	return elm;
    }


    // テストコード
    private void test(int key, int count, boolean higher) {
	// A non-negative key selects findByKey and otherwise count is searched, which is why main
	// passes -1 for the unused argument.
	int idx;
	if (key >= 0)
	    idx = findByKey(key, higher);
	else
	    idx = findByCount(count, higher);
	
	if (idx >= 0) {
	    System.out.printf("%s:%d %s [%d %s]\n", key >= 0 ? "key" : "count", key >= 0 ? key : count,
			      higher ? "<=" : ">=",
			      getKey(idx), getCount(idx));
	}
	else {
	    System.out.printf("no %s %s than %d\n", higher ? "higher" : "lower", key >= 0 ? "key" : "count",
			      key >= 0 ? key : count);
	}
    }

    // test
    public static void main(String[] args) {

	// Keys [1,3,5] with counts [2,4,6]; the loops probe values inside and just outside that range
	// in both directions.
	TreeMap<Integer,Integer> map = new TreeMap<>();
	for (int i=0; i<3; i++)
	    map.put(1+i*2, 2);
	 
	Histogram h = new Histogram(map);

	System.out.println(h.toString());

	for (int key=0; key<=6; key++)
	    h.test(key,-1,true);

	for (int key=7; key>=0; key--)
	    h.test(key,-1,false);


	for (int count=0; count<=6; count++)
	    h.test(-1,count,true);

	for (int count=7; count>=0; count--)
	    h.test(-1,count,false);

	// Keys [0,2,4] with the same counts, so the lowest key equals the first probe.
	map = new TreeMap<>();
	for (int i=0; i<3; i++)
	    map.put(i*2, 2);
	 
	h = new Histogram(map);

	System.out.println(h.toString());

	for (int key=0; key<=6; key++)
	    h.test(key,-1,true);

	for (int key=7; key>=0; key--)
	    h.test(key,-1,false);


	for (int count=0; count<=7; count++)
	    h.test(-1,count,true);

	for (int count=7; count>=0; count--)
	    h.test(-1,count,false);

    }
}
