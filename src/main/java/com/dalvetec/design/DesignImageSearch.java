/*
 * Adds nothing; all image search behavior comes from the inherited class.
 */
package com.dalvetec.design;

import com.dalvetec.infinitestudio.GoogleImageSearch;

public class DesignImageSearch extends GoogleImageSearch {
}
