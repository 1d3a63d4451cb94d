#pragma once

namespace kolibri {

/**
 * The native base class of the objects that a Kotlin NativeObject holds.
 */
class NativeObject {
public:
    virtual ~NativeObject() = default;
};

} // namespace kolibri
