package unnamed;

import java.lang.annotation.Documented;

/** Marks a parameter or value that is never null. */
@Documented
public @interface NonNullValue {
}
