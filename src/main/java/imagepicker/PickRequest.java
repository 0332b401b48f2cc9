/*
 * Holds an image pick request's limit, boxed so that null can mean no limit.
 */
package imagepicker;

/**
 * An image pick request: limit is the most images wanted, or null for no limit.
 */
public final class PickRequest {
    public final Long limit;

    public PickRequest(Long limit) {
        this.limit = limit;
    }
}
