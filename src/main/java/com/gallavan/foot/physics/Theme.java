package com.gallavan.foot.physics;

import com.gallavan.xml.XMLElement;

import java.util.HashMap;

public class Theme {

  private String name; //defined in xml, not changable anymore 
  private HashMap<String, String> map = new HashMap(); 
  
  public Theme(String name) {
    this.name = name;
  }
  
  public static Theme fromXML(XMLElement theme) {
    Theme newTheme = new Theme(theme.getAttribute("name"));
    for (XMLElement map : theme.getChildElements()) {
      if (map.getName().equals("map")) {
        //map them
        String from = map.getAttribute("from");
        String to = map.getAttribute("to");
        // Entries missing from or to are skipped; a repeated from overwrites the earlier target.
        if (from != null && to != null) {
          newTheme.map.put(from, to);
        }
      }
    }
    return newTheme;
  }
  
  /**
   * maps the id to its mapped id, or returns the id itself if it has no mapping
   */
  public String map(String id) {
    // Unmapped ids come back unchanged.
    String newId = map.get(id);
    if (newId == null) {
      return id;
    }
    return newId;
  }
  
  public Theme copy() {
    Theme newTheme = new Theme(name);
    // The copy gets its own map, so later puts do not reach the original.
    newTheme.setMap((HashMap) map.clone());
    return newTheme;
  }
  
  public String getName() {
    return name;
  }
  public void setMap(HashMap<String, String> map) {
    this.map = map;
  }
  

}
