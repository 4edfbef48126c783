package statediagram.emit.csharp;

import statediagram.emit.javalang.JavaLabelEmitter;

/**
 * The evConsumed flag of C#, set and tested as in Java.
 */
public class CSharpLabelEmitter extends JavaLabelEmitter {
}
