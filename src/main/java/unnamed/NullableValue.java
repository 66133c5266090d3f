package unnamed;

import java.lang.annotation.Documented;

/** Marks a parameter or value that may be null. */
@Documented
public @interface NullableValue {
}
