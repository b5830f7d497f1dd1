package com.galvivo.iapv4

/** Held for every market type this device cannot use; each call answers "not supported market". */
object NotSupportMarket : BaseMarketAPI()
