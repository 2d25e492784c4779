package za.co.immedia.alchemy.utils;

/**
 * Injected into every BaseFragment; no member of it is used yet.
 */
public class DialogHelper {
}
