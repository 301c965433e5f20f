// Stand-in for the iReader host: an image load error.
package com.torbedor.iReader.cache.base;

public class ErrorVolley {
}
