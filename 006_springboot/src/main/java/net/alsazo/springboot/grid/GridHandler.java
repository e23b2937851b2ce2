package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * 
 * <b>Grid Handler Interface</b>.
 * <br/>
 * <br/>
 *
 */
public interface GridHandler {
	
	/**
	 * Mendapatkan grid tree.
	 * 
	 * @return Daftar "parents"
	 */
	List<GridParent> getTree();
	
	/**
	 * Mendapatkan grid content.
	 * 
	 * @param parent Nama parent
	 * @param name Nama content
	 * @return grid content
	 */
	JsonNode getGrid(String parent, String name);
	
	/**
	 * Mendapatkan terjemahan dari singkatan kata dalam grid, sesuai bahasa.
	 * <br/>
	 * (Tambahkan implementasi MessageHandler) 
	 * 
	 * @param grid grid content
	 */
	void translate(JsonNode grid);
	
}
