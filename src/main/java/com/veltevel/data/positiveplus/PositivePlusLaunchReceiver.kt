package com.veltevel.data.positiveplus

import com.dalvilia.positiveplus.integration.receiver.APositivePlusLaunchReceiver

/** Launch receiver that hands POSitive Plus events to the service handler. */
class PositivePlusLaunchReceiver : APositivePlusLaunchReceiver(
    PositivePlusServiceHandler(),
)
