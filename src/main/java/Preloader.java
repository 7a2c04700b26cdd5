/**
 * initialized holds the result of initialize, which calls ResourceStore.allocateOne eight times
 * and returns true.
 */
public interface Preloader {
  boolean initialized = initialize();

  static boolean initialize() {
    ResourceStore.allocateOne();
    ResourceStore.allocateOne();
    ResourceStore.allocateOne();
    ResourceStore.allocateOne();
    ResourceStore.allocateOne();
    ResourceStore.allocateOne();
    ResourceStore.allocateOne();
    ResourceStore.allocateOne();
    return true;
  }
}
