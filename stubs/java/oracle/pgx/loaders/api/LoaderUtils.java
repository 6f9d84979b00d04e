// Stand-in for the graph engine's loader helpers.
package oracle.pgx.loaders.api;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class LoaderUtils {

    private LoaderUtils() {
    }

    /**
     * Runs the tasks concurrently and waits for all of them.
     *
     * @throws LoaderException wrapping the first failure
     */
    public static <T> List<T> batchInvoke(Collection<? extends Callable<T>> tasks) throws LoaderException {
        return Parallel.executeParallel(tasks);
    }

    /**
     * Allocates the property that the column propertyIndex of the splits is merged into. The splits are not read:
     * this stand-in's properties need no sizing beyond the element count, and scalars only (dimension 0).
     */
    public static GmProperty<?> allocatePropertyForSize(DataStructureFactory factory, PropertyType type, int dimension,
                                                        long size, PropReadHelper[][] splits, int propertyIndex) {
        return allocateScalarPropertyForSize(factory, type, size, splits, propertyIndex);
    }

    /**
     * Allocates the scalar property that the column propertyIndex of the splits is merged into.
     */
    public static GmProperty<?> allocateScalarPropertyForSize(DataStructureFactory factory, PropertyType type, long size,
                                                              PropReadHelper[][] splits, int propertyIndex) {
        return JavaPropertyFactory.allocatePropertyForSize(factory, type, size);
    }
}
