/*
 * Stand-in, for tests only: not part of the host server. The dispatchers that
 * DirectBfDispatcherGenerator writes import com.hs.bf.hwsa.*, and javac accepts that import only
 * when the package holds a class.
 */
package com.hs.bf.hwsa;

class HostPackage
{
}
